/*
 * Body of an invoice message: filled through setters and marshalled field by field, with a null
 * field left out of the XML.
 */
package structures;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The body of an invoiceMessage.
 */
@XmlRootElement(name = "body")
@XmlAccessorType(XmlAccessType.FIELD)
public class InvoiceStructure {

    private String uuid;
    private String userUuid;
    private String linkInvoice;
    /**
     * The spelling follows Invoice, and the element name follows the field, so it marshals as
     * mailSucces.
     */
    private String mailSucces;
    private String entityVersion;
    private String timestamp;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public void setLinkInvoice(String linkInvoice) {
        this.linkInvoice = linkInvoice;
    }

    public void setMailSucces(String mailSucces) {
        this.mailSucces = mailSucces;
    }

    public void setEntityVersion(String entityVersion) {
        this.entityVersion = entityVersion;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
