/*
 * Sugar ORM row pairing an int id with a job card string.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

public class JobCardOffline extends SugarRecord {
    public int mId;
    public String jobcard;

}
