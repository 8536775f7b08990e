/*
 * One section of the webhook card, serialized by Gson: a title, an optional hero image and a list
 * of facts, with startGroup fixed at true.
 */
package com.quanetro.procedures.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WebHookSection {

    /**
     * No accessor touches startGroup, so every section serializes it as true.
     */
    @SerializedName("startGroup")
    @Expose
    private Boolean startGroup = true;

    @SerializedName("title")
    @Expose
    private String title ;

    @SerializedName("heroImage")
    @Expose
    private WebhookHeroImage heroImage;

    /**
     * Facts stay null until set and, with Gson's default settings, are then left out of the JSON.
     */
    @SerializedName("facts")
    @Expose
    private List<WebHookFact> facts = null;



    public WebhookHeroImage getWebhookHeroImage() {
        return heroImage;
    }

    public void setWebhookHeroImage(WebhookHeroImage heroImage) {
        this.heroImage = heroImage;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public List<WebHookFact> getWebHookFacts() {
        return facts;
    }

    public void setWebHookFacts(List<WebHookFact> facts) {
        this.facts = facts;
    }


}
