package com.quanetro.procedures.models;

import java.io.Serializable;

/**
 * Common fields for every procedure step. Subclasses add the data each step holds.
 */
public class BaseClass implements Serializable, Comparable<BaseClass> {

    private Integer Id = null;
    private Integer RoleId = null;
    private Long DateTime = null;
    private String Type = null;
    private String Title = null;
    private String Description = null;
    /**
     * CanSkip and NeedLOC start as false while the other wrappers start as null, so a step that
     * never sets them reads false. A setter can still store null.
     */
    private Boolean CanSkip = false;
    private Boolean NeedLOC = false;
    private Double Lat = null;
    private Double Long = null;
    /**
     * Transient, so this field is not serialized; a deserialized step keeps its status only if its
     * class initializers run.
     */
    private transient int statusNumber = 1;
    public boolean isManuallyPicked() {
        return isManuallyPicked;
    }

    /**
     * If this procedure is manually picked by the user.
     */
    private boolean isManuallyPicked = false;
    public BaseClass() {
        super();
    }

    public void setManuallyPicked(boolean manuallyPicked) {
        isManuallyPicked = manuallyPicked;
    }

    /**
     * @return the id
     */
    public Integer getId( ) {
        return this.Id;
    }

    /**
     * @param value the id to set
     */
    public void setId(Integer value) {
        this.Id = value ;
    }

    /**
     * @return the userId
     */
    public Integer getUserId( ) {
        // Returns RoleId, so the "user id" accessors and the RoleId field are the same value.
        return this.RoleId;
    }

    /**
     * @param value the userId to set
     */
    public void setUserId(Integer value) {
        this.RoleId = value;
    }

    /**
     * @return the datetime as a number
     */
    public Long getDateTime( ) {
        return this.DateTime;
    }

    /**
     * @param value the datetime to set as a number
     */
    public void setDateTime(Long value) {
        this.DateTime = value;
    }

    /**
     * @return the type
     */
    public String getType( ) {
        return this.Type;
    }

    /**
     * @param value the type to set
     */
    public void setType(String value) {
        this.Type = value;
    }

    /**
     * @return the title
     */
    public String getTitle( ) {
        return this.Title;
    }

    /**
     * @param value the title to set
     */
    public void setTitle(String value) {
        this.Title = value;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return this.Description;
    }

    /**
     * @param value the description to set
     */
    public void setDescription(String value) {
        this.Description = value;
    }

    /**
     * @return the CanSkip
     */
    public Boolean getCanSkip( ) {
        return this.CanSkip;
    }

    /**
     * @param value the CanSkip to set
     */
    public void setCanSkip(Boolean value) {
        this.CanSkip = value;
    }

    /**
     * @return the Lat
     */
    public Double getLat( ) {
        return this.Lat;
    }

    /**
     * @param value the Lat to set
     */
    public void setLat(Double value) {
        this.Lat = value;
    }

    /**
     * @return the Long
     */
    public Double getLong( ) {
        return this.Long;
    }

    /**
     * @param value the Long to set
     */
    public void setLong(Double value) {
        this.Long = value;
    }
    /**
     * @return the NeedsLOC
     */
    public Boolean getNeedLOC( ) {
        return this.NeedLOC;
    }
    /**
     * @param value the NeedsLOC to set
     */
    public void setNeedLOC(Boolean value) {
        this.NeedLOC = value;
    }

    public void setStatusNumber(int statusNumber) {
        this.statusNumber = statusNumber;
    }
    /**
     * Private, so only compareTo in this class reads it; there is no public getter for the status.
     */
    private int getStatusNumber() {
        return statusNumber;
    }

    /**
     * Orders steps by statusNumber alone, so steps with equal status compare as 0 even when their
     * other fields differ. Sorting a list of steps groups them by status.
     */
    @Override
    public int compareTo(BaseClass other) {
        // compareTo can return -1, 0 or 1.
        if (this.statusNumber > other.getStatusNumber()) {
            return 1;
        } else if (this.statusNumber < other.getStatusNumber()) {
            return -1;
        } else {
            return 0;
        }
    }
}
