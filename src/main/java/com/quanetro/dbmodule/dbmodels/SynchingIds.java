/*
 * Sugar ORM table holding one int id per row.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

public class SynchingIds extends SugarRecord {
    public int mId;

    public SynchingIds(){

    }

    public SynchingIds(int mId){
        this.mId=mId;
    }
}
