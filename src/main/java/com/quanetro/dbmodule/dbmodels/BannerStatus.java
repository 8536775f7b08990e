/*
 * Sugar ORM table holding a single banner id per row.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

public class BannerStatus extends SugarRecord {
    public Integer bannerId;

    public BannerStatus() {

    }

    public BannerStatus(Integer bannerId){
        this.bannerId=bannerId;
    }
}
