/*
 * Sugar ORM table of features that can be passed around with Java serialization. getPermission
 * finds the Permissions rows linked to this feature through their features field.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;

public class Features extends SugarRecord implements Serializable {
    public Integer mid;
    public String name;
    public String desc;
    public String image;
    public String imageMedium;
    public String imageSmall;
    public String code;

    public Features(){

    }

    public Features(int mid, String name, String desc, String image,String imageMedium,String imageSmall,String code) {
        this.mid=mid;
        this.name=name;
        this.desc=desc;
        this.image=image;
        this.imageMedium=imageMedium;
        this.imageSmall=imageSmall;
        this.code=code;
    }


    /**
     * Matches the features column, where Sugar stores the linked record's id. The row must already
     * be saved, because getId() is null until then.
     */
    public List<Permissions> getPermission(){
        return Permissions.find(Permissions.class, "features = ?", getId().toString());
    }
}
