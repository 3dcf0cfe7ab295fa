/*
 * Body of a credit message: filled through setters and marshalled field by field, with a null
 * String field left out of the XML.
 */
package structures;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of a creditMessage.
 */
@XmlRootElement(name = "body")
@XmlAccessorType(XmlAccessType.FIELD)
public class CreditStructure {

    private String uuid;
    /**
     * The UUID of the credit's client, where Credit holds only a numeric clientId.
     */
    private String userUuid;
    /**
     * Text here, while Credit holds a Number, so the amount is converted as the body is filled.
     */
    private String amount;
    private String reason;
    private String entityVersion;
    private String active;
    private String timestamp;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setReason(String reason) {
        this.reason = reason;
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
