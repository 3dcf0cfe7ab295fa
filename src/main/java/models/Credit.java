/*
 * Holder for one credit; unlike the other models, it takes its UUID in the constructor and can
 * also replace it later.
 */
package models;

/**
 * A credit of the invoicing API as CreditListener reads it.
 */
public class Credit {

    private String UUID;
    private int localId;
    private int clientId;
    /**
     * Number keeps whatever numeric type the caller parsed, whole or decimal, and prints it that
     * way.
     */
    private Number amount;
    private String notes;
    private Boolean active;

    public Credit(String UUID, int localId, int clientId, Number amount, String notes, Boolean active) {
        this.UUID = UUID;
        this.localId = localId;
        this.clientId = clientId;
        this.amount = amount;
        this.notes = notes;
        this.active = active;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    @Override
    public String toString() {
        // Every field appears, with a null one printed as the text null.
        return "Credit{UUID=" + UUID + ", localId=" + localId + ", clientId=" + clientId + ", amount=" + amount + ", notes=" + notes + ", active=" + active + "}";
    }
}
