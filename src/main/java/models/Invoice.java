/*
 * Holder for one invoice; uuid stays null until setUuid, and toString prints every field.
 */
package models;

/**
 * An invoice of the invoicing API as InvoiceListener reads it.
 */
public class Invoice {

    /**
     * Not set by the constructor: null until setUuid is called.
     */
    private String uuid;
    private Integer localId;
    private Integer userId;
    private String link;
    private String mailSucces;

    public Invoice(Integer localId, Integer userId, String link, String mailSucces) {
        this.localId = localId;
        this.userId = userId;
        this.link = link;
        this.mailSucces = mailSucces;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "Invoice{uuid=" + uuid + ", localId=" + localId + ", userId=" + userId + ", link=" + link + ", mailSucces=" + mailSucces + "}";
    }
}
