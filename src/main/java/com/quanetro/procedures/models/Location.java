package com.quanetro.procedures.models;

/**
 * A procedure step with two address lines, both null until set.
 */
public class Location extends BaseClass {

    private String AddressLine1 = null;
    private String AddressLine2 = null;

    /**
     * @return the AddressLine1
     */
    public String getAddressLine1( ) {
        return this.AddressLine1;
    }

    /**
     * @param value the AddressLine1 to set
     */
    public void setAddressLine1(String value) {
        this.AddressLine1 = value;
    }

    /**
     * @return the AddressLine2
     */
    public String getAddressLine2( ) {
        return this.AddressLine2;
    }

    /**
     * @param value the AddressLine2 to set
     */
    public void setAddressLine2(String value) {
        this.AddressLine2 = value;
    }
}
