package com.quanetro.serialtool.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply wrapper of the search and SIM calls; the payload of type T comes under the JSON key "Data".
 */
public class DataModel<T> {

    @SerializedName("Data")
    @Expose
    private T data;

    public T getData() {
        return data;
    }
}
