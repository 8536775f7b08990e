/*
 * Holds the postJobCard request body, which Gson writes under its field names; the id string is
 * parsed to int, so a null or non-numeric id throws NumberFormatException.
 */
package com.quanetro.procedures.restservices;

public class PostJobCardUrl {

    private
    int JobCardId;
    private
    String JSONUrl;
    private
    String HTMLUrl;
    private
    boolean IsPartial;


    public PostJobCardUrl(String jobCardId, String jsonURL,String htmlURL, boolean isPartial){

        this.JobCardId = Integer.parseInt(jobCardId);
        this.JSONUrl = jsonURL;
        this.HTMLUrl = htmlURL;
        this.IsPartial = isPartial;
    }
}
