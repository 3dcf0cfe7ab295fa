/*
 * Holder for one product; UUID stays null until setUUID.
 */
package models;

/**
 * A product of the invoicing API as ProductListener reads it.
 */
public class Product {

    private String UUID;
    private Integer localId;
    private String name;
    private String description;
    /**
     * Kept as text here, while ProductStructure holds price as a double, so the value has to be
     * parsed on its way into a message.
     */
    private String price;
    private Boolean active;

    public Product(Integer localId, String name, String description, String price, Boolean active) {
        this.localId = localId;
        this.name = name;
        this.description = description;
        this.price = price;
        this.active = active;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }
}
