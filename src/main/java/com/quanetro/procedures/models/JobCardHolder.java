/*
 * Keeps one shared JobCard in a single eagerly created holder returned by getInstance; the card
 * stays null until setJobCard is called.
 */
package com.quanetro.procedures.models;

public class JobCardHolder {

    private JobCard jobCard;

    private static final JobCardHolder holder = new JobCardHolder();

    public JobCard getJobCard() {
        return jobCard;
    }

    public void setJobCard(JobCard jobCard) {
        this.jobCard = jobCard;
    }


    public JobCardHolder() {

    }


    public static JobCardHolder getInstance() {
        return holder;
    }

}
