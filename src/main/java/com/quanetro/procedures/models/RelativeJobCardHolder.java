/*
 * Same shape as JobCardHolder but a separate singleton, so the JobCard stored here is independent
 * of the one in JobCardHolder and starts null.
 */
package com.quanetro.procedures.models;

public class RelativeJobCardHolder {

    private JobCard jobCard;

    private static final RelativeJobCardHolder holder = new RelativeJobCardHolder();

    public JobCard getJobCard() {
        return jobCard;
    }

    public void setJobCard(JobCard jobCard) {
        this.jobCard = jobCard;
    }


    public RelativeJobCardHolder() {

    }


    public static RelativeJobCardHolder getInstance() {
        return holder;
    }

}
