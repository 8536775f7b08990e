package com.quanetro.procedures.models;

import java.io.Serializable;
import java.util.List;

/**
 * A job card and its ordered list of procedure steps, with header fields that copy the layout of
 * BaseClass but do not extend it.
 */
public class JobCard implements Serializable {


    /**
     * Holds BaseClass, so the list can mix any kind of step; callers must check the subclass
     * before casting.
     */
    private List<BaseClass> Procedures = null;
    private Integer ModuleId = null;
    private Integer StationId = null;
    private String ImageUrl = null;
    /**
     * Customer has no initializer and stays null until setCustomer is called.
     */
    private Customer Customer;
    private Integer ReferenceId = null;
    private Integer Id = null;
    private Integer RoleId = null;
    private Long DateTime = null;
    private String Type = null;
    private String Title = null;
    private String Description = null;
    private Double Lat = null;
    private Double Long = null;
    private String ReportURL;
    /**
     * Starts at -1, a value set apart from any status a setter stores later.
     */
    private int jobcardStatus = -1;

    /**
     * @return the procedures
     */
    public List<BaseClass> getProcedures( ) {
        return this.Procedures;
    }

    /**
     * @param value the procedures to set
     */
    public void setProcedures(List<BaseClass> value) {
        this.Procedures = value;
    }
    /**
     * @return the ModuleId
     */
    public Integer getModuleId( ) {
        return this.ModuleId;
    }

    /**
     * @param value the ModuleId to set
     */
    public void setModuleId(Integer value) {
        this.ModuleId = value;
    }

    /**
     * @return the StationId
     */
    public Integer getStationId( ) {
        return this.StationId;
    }

    /**
     * @param value the StationId to set
     */
    public void setStationId(Integer value) {
        this.StationId = value;
    }

    /**
     * @return the imageUrl
     */
    public String getImageUrl( ) {
        return this.ImageUrl;
    }

    /**
     * @param value the imageUrl to set
     */
    public void setImageUrl(String value) {
        this.ImageUrl = value;
    }

    public Customer getCustomer() {
        return Customer;
    }

    public void setCustomer(Customer customer) {
        Customer = customer;
    }


    /**
     * @return the ReferenceId
     */
    public Integer getReferenceId( ) {
        return this.ReferenceId;
    }

    /**
     * @param value the ReferenceId to set
     */
    public void setReferenceId(Integer value) {
        this.ReferenceId = value;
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
        // Returns RoleId, so the user id and the role id are one field here, as in BaseClass.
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

    public String getReportURL() {return this.ReportURL; }

    public void setReportURL(String reportURL) { this.ReportURL = reportURL; }

    public int getJobcardStatus() {
        return jobcardStatus;
    }

    public void setJobcardStatus(int jobcardStatus) {
        this.jobcardStatus = jobcardStatus;
    }
}
