/*
 * Serializable pair of lists, one of JobCardTemplate and one of JobCardReference, each null until
 * its setter runs. The getters return the stored list itself, so changes made through them show up
 * in this object.
 */
package com.quanetro.procedures.models;

import java.io.Serializable;
import java.util.List;

public class RoleJobs implements Serializable {

    private List<JobCardTemplate> jobCardTemplateList;

    private List<JobCardReference> jobCardReferenceList;

    public List<JobCardTemplate> getJobCardTemplateList() {
        return jobCardTemplateList;
    }

    public void setJobCardTemplateList(List<JobCardTemplate> jobCardTemplateList) {
        this.jobCardTemplateList = jobCardTemplateList;
    }

    public List<JobCardReference> getJobCardReferenceList() {
        return jobCardReferenceList;
    }

    public void setJobCardReferenceList(List<JobCardReference> jobCardReferenceList) {
        this.jobCardReferenceList = jobCardReferenceList;
    }

}
