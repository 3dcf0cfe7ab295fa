/*
 * Plain holder for one client read from the API. The constructor sets every field except UUID,
 * which stays null until setUUID runs; after that, nothing here changes.
 */
package models;

/**
 * A client of the invoicing API as ClientListener reads it.
 */
public class Client {

    /**
     * Not a constructor argument: null until setUUID is called.
     */
    private String UUID;
    private Integer localId;
    private String name;
    private String firstname;
    private String phoneNumber;
    private String email;
    private String street;
    private String houseNr;
    private String city;
    private String postalCode;
    private String country;
    private String company;
    private String type;
    private Boolean active;

    /**
     * Every argument is stored exactly as given, nulls included; nothing is checked, trimmed or
     * converted.
     */
    public Client(Integer localId, String name, String firstname, String phoneNumber, String email, String street, String houseNr, String city, String postalCode, String country, String company, String type, Boolean active) {
        this.localId = localId;
        this.name = name;
        this.firstname = firstname;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.street = street;
        this.houseNr = houseNr;
        this.city = city;
        this.postalCode = postalCode;
        this.country = country;
        this.company = company;
        this.type = type;
        this.active = active;
    }

    public String getUUID() {
        return UUID;
    }

    /**
     * The only setter, so UUID is the one field that can change after construction.
     */
    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getName() {
        return name;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNr() {
        return houseNr;
    }

    public String getCity() {
        return city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Returns the country text exactly as the caller passed it to the constructor.
     */
    public String getCountry() {
        return country;
    }

    public String getCompany() {
        return company;
    }

    public String getType() {
        return type;
    }
}
