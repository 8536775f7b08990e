/*
 * A plain Serializable holder with getters and setters. It makes no checks, and each field holds
 * whatever the caller last set.
 */
package com.quanetro.procedures.models;

import java.io.Serializable;

/**
 * A half-done job card as the pending list shows it: the parsed card with the title, description,
 * image and reference of its offline reference row.
 */
public class HalfJcModel implements Serializable {

    /**
     * Being Serializable lets the model travel in an intent or bundle, which also requires the
     * JobCard it holds to serialize.
     */
    private JobCard jobCard;
    private String title;
    private String description;
    private String imageUrl;
    /**
     * refId is a primitive and reads 0 if never set, while jobCardId is an Integer and stays null
     * until set.
     */
    private int refId;
    private Integer jobCardId;
    private String jobCardUrl;

    public JobCard getJobCard() {
        return jobCard;
    }

    public void setJobCard(JobCard jobCard) {
        this.jobCard = jobCard;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getRefId() {
        return refId;
    }

    public void setRefId(int refId) {
        this.refId = refId;
    }

    public Integer getJobCardId() {
        return jobCardId;
    }

    public void setJobCardId(Integer jobCardId) {
        this.jobCardId = jobCardId;
    }

    public String getJobCardUrl() {
        return jobCardUrl;
    }

    public void setJobCardUrl(String jobCardUrl) {
        this.jobCardUrl = jobCardUrl;
    }
}
