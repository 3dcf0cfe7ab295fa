/*
 * Body of a VAT message; unlike the others, it carries no UUID of its own, only that of the user
 * it belongs to.
 */
package structures;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of a vatMessage.
 */
@XmlRootElement(name = "body")
@XmlAccessorType(XmlAccessType.FIELD)
public class VatStructure {

    /**
     * Links the VAT number to a client by that client's UUID.
     */
    private String userUuid;
    private String vatNumber;
    private String entityVersion;
    private String active;
    private String timestamp;

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public void setEntityVersion(String entityVersion) {
        this.entityVersion = entityVersion;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
