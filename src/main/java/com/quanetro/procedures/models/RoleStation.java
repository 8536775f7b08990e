/*
 * The fields are public and also have getters and setters, so reading or writing either way has
 * the same effect.
 */
package com.quanetro.procedures.models;

/**
 * A station of a module, as listed for a role.
 */
public class RoleStation {
    /**
     * id is an Integer that may be null, while featureId is a primitive that reads 0 when unset.
     */
    public Integer id;
    public int featureId;
    public String name;
    public String desc;
    public String code;
    public String image;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getFeatureId() {
        return featureId;
    }

    public void setFeatureId(int featureId) {
        this.featureId = featureId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
