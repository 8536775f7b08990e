/*
 * Gson-serialized message card: type, context, summary and themeColor carry fixed defaults written
 * under their @SerializedName keys, and only sections is set from outside.
 */
package com.quanetro.procedures.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WebHookModel {

    @SerializedName("@type")
    @Expose
    private String type = "MessageCard";
    @SerializedName("@context")
    @Expose
    private String context = "https://schema.org/extensions%22";
    @SerializedName("summary")
    @Expose
    private String summary = "Jobcard upload related";
    @SerializedName("themeColor")
    @Expose
    private String themeColor = "00adef";
    /**
     * Null until set; with Gson's default settings, null fields are left out of the JSON.
     */
    @SerializedName("sections")
    @Expose
    private List<WebHookSection> sections = null;

    public List<WebHookSection> getWebHookSections() {
        return sections;
    }

    public void setWebHookSections(List<WebHookSection> sections) {
        this.sections = sections;
    }


}
