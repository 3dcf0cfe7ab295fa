/*
 * Body of a product message: filled through setters and marshalled field by field.
 */
package structures;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of a productMessage.
 */
@XmlRootElement(name = "body")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProductStructure {

    private String uuid;
    private String name;
    private String description;
    /**
     * A primitive double is always marshalled, as 0.0 if never set, while the String fields are
     * left out when null.
     */
    private double price;
    private String entityVersion;
    private String active;
    private String timestamp;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(double price) {
        this.price = price;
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
