/*
 * Sugar ORM table of permissions. Each row keeps both a numeric featureId and a features link, and
 * Sugar stores that link as the feature's id, which Features.getPermission queries.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

import java.io.Serializable;

public class Permissions extends SugarRecord implements Serializable {

    public String description;
    public int featureId;
    public int mid;
    public String name;
    public int roleId;
    public String type;
    public int typeId;
    public Features features;

    public Permissions(){
        
    }
    
    public Permissions(String description, int featureId, int mid, String name, int roleId, String type, int typeId, Features features) {
        this.description = description;
        this.featureId = featureId;
        this.mid = mid;
        this.name = name;
        this.roleId = roleId;
        this.type = type;
        this.typeId = typeId;
        this.features = features;
    }
}
