package com.quanetro.procedures.models;

import java.io.Serializable;

/**
 * Every field starts as null, so callers must expect any contact detail to be missing.
 */
public class Customer implements Serializable {

    private String FirstName =  null;
    private String LastName =  null;
    private String Email =  null;
    private String Phone =  null;
    private String Address =  null;
    /**
     * RefId is a wrapper Integer, so it can be null and comparing it with == checks identity, not
     * value.
     */
    private Integer RefId  =  null;
    private String Notes =  null;

    /**
     * @return the firstName
     */
    public String getFirstName( ) {
        return this.FirstName;
    }

    /**
     * @param value the firstName to set
     */
    public void setFirstName(String value) {
        this.FirstName = value;
    }

    /**
     * @return the lastName
     */
    public String getLastName( ) {
        return this.LastName;
    }

    /**
     * @param value the lastName to set
     */
    public void setLastName(String value) {
        this.LastName = value;
    }

    /**
     * @return the email
     */
    public String getEmail( ) {
        return this.Email;
    }

    /**
     * @param value the email to set
     */
    public void setEmail(String value) {
        this.Email = value;
    }

    /**
     * @param value the telephone to set
     */
    public void setPhone(String value) { this.Phone = value; }

    /**
     * @return the telephone
     */
    public String getPhone( ) {
        return this.Phone;
    }

    /**
     * @return the Reference Id
     */
    public Integer getRefId( ) { return this.RefId; }

    /**
     * @param value the Reference Id to set
     */
    public void setRefId(Integer value) {
        this.RefId = value;
    }

    /**
     * @return the Address
     */
    public String getAddress( ) { return this.Address; }

    /**
     * @param value the Address to set
     */
    public void setAddress(String value) {
        this.Address = value;
    }

    /**
     * @return the notes
     */
    public String getNotes( ) { return this.Notes; }

    /**
     * @param value the notes to set
     */
    public void setNotes(String value) {
        this.Notes = value;
    }
}
