/*
 * Gson maps the JSON keys name and value onto the two fields. @Expose matters only to a Gson
 * instance built to require it.
 */
package com.quanetro.procedures.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One name/value fact of a webhook card section.
 */
public class WebHookFact {

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("value")
    @Expose
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
