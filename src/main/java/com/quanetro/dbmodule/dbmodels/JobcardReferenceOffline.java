/*
 * Sugar ORM table of job card references kept for offline use, with role, module and station ids.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

public class JobcardReferenceOffline extends SugarRecord {
    /**
     * Integer, unlike the other ids, so it can be null.
     */
    public Integer jcoId;
    public int referenceId;
    public String name;
    public String description;
    public String image;
    public String url;
    public String templateUrl;
    public int roleId;
    public long dateTime;
    public int moduleId;
    public int stationId;
    /**
     * The constructor does not set this, so new records start as false.
     */
    public boolean isWorked;
    public int jobcardStatus;

    public JobcardReferenceOffline(){}

    /**
     * The templateurl parameter is stored in templateUrl.
     */
    public JobcardReferenceOffline(Integer jcoId,int referenceId,String name,String description,String image,String url,String templateurl,int roleId,long dateTime,int moduleId,int stationId,int jobcardStatus){
        this.jcoId=jcoId;
        this.referenceId=referenceId;
        this.name=name;
        this.description=description;
        this.image=image;
        this.url=url;
        this.templateUrl=templateurl;
        this.roleId=roleId;
        this.dateTime=dateTime;
        this.moduleId=moduleId;
        this.stationId=stationId;
        this.jobcardStatus=jobcardStatus;
    }
}
