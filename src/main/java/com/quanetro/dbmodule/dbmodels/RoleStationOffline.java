/*
 * Sugar ORM table of stations kept for offline use.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

public class RoleStationOffline extends SugarRecord {
    public int stnId;
    public int featureId;
    public String name;
    public String desc;
    public String image;
    public String code;

    public RoleStationOffline(){

    }

    /**
     * The stationId parameter is stored in stnId.
     */
    public RoleStationOffline(int stationId, int featureId, String name, String desc, String image, String code) {
        this.stnId=stationId;
        this.featureId=featureId;
        this.name=name;
        this.desc=desc;
        this.image=image;
        this.code=code;
    }
}
