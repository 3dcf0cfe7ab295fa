/*
 * Body of a user message: a caller fills it through the setters, and JAXB reads the fields
 * directly, each becoming a child of body named after its field, in the order the fields are
 * declared. A String field left null is omitted from the XML, while entityVersion, a primitive,
 * always appears, as 0 if it was never set.
 */
package structures;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of a userMessage.
 */
@XmlRootElement(name = "body")
@XmlAccessorType(XmlAccessType.FIELD)
public class ClientStructure {

    /**
     * The element Harness.publishedClient reads back as the client's UUID.
     */
    private String userUUID;
    /**
     * Harness matches userMessage messages on this element's text.
     */
    private String lastName;
    private String firstName;
    private String phoneNumber;
    private String email;
    private String street;
    private String houseNr;
    private String city;
    private String postalCode;
    private String country;
    private String company;
    private String type;
    /**
     * Unlike the other structures, which carry the version as a String, this one is a long;
     * UUIDCacheEntry stores it as an int.
     */
    private long entityVersion;
    /**
     * Text rather than a Boolean, so whoever fills it chooses its spelling.
     */
    private String active;
    private String timestamp;

    public void setUserUUID(String userUUID) {
        this.userUUID = userUUID;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouseNr(String houseNr) {
        this.houseNr = houseNr;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEntityVersion(long entityVersion) {
        this.entityVersion = entityVersion;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
