/*
 * Builds webhook message cards and posts them without waiting. Each method fills a list of
 * name/value facts, wraps them in one titled section, sets that section on a WebHookModel, and
 * enqueues an asynchronous Retrofit call. The callbacks ignore both the response and any failure,
 * so callers get no result and the methods return at once. sendMessageToWebhook posts through the
 * general webhook client. The other two post through the logs client and choose the standby or
 * production endpoint by the current URL prefix.
 */
package com.quanetro.procedures.managers;

import co.quanetro.apputils.Methods;

import com.quanetro.procedures.models.WebHookFact;
import com.quanetro.procedures.models.WebHookModel;
import com.quanetro.procedures.models.WebHookSection;
import com.quanetro.procedures.models.WebhookHeroImage;
import com.quanetro.procedures.restservices.RestClient;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WebHookManager {
    /**
     * Facts are added in the order jobcard, By, Link, Report, Comments, and the section is titled
     * with the caller's title.
     */
    public static void sendMessageToWebhook(String comments, String title, String by, String imageUrl, String jobCardId, String reportUrl) {
        WebHookModel webHookModel = new WebHookModel();
        // Collect the facts of the message
        List<WebHookFact> components = new ArrayList<WebHookFact>();


        WebHookFact webHookFact = new WebHookFact();
        webHookFact.setName("jobcard");
        webHookFact.setValue(jobCardId);
        components.add(webHookFact);


        WebHookFact webHookFact1= new WebHookFact();
        webHookFact1.setName("By");
        webHookFact1.setValue(by);
        components.add(webHookFact1);

        WebHookFact textURLComponent = new WebHookFact();
        textURLComponent.setName("Link");
        textURLComponent.setValue(imageUrl);
        components.add(textURLComponent);

        WebHookFact report = new WebHookFact();
        report.setName("Report");
        report.setValue(reportUrl);
        components.add(report);

        WebHookFact comments_= new WebHookFact();
        comments_.setName("Comments");
        comments_.setValue(comments);
        components.add(comments_);


        WebhookHeroImage heroImage = new WebhookHeroImage();
        heroImage.setImage(imageUrl);

        // Set our facts to our webhookmodel
        List<WebHookSection> webHookSections = new ArrayList<WebHookSection>();
        WebHookSection webHookSection = new WebHookSection();
        webHookSection.setTitle(title);
        webHookSection.setWebHookFacts(components);
        webHookSections.add(webHookSection);
        webHookModel.setWebHookSections(webHookSections);


        // enqueue runs the request off the calling thread. Nothing is retried and no error reaches
        // the caller.
        RestClient.getWebHookClient().sentWebhook(webHookModel).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
            }
        });
    }

    /**
     * The Comments fact gets a fixed label only for the titles "Error Add RFID" and "Submit
     * Report", compared ignoring case. For any other title its value is left unset. The caller's
     * text goes into the Response fact.
     */
    public static void sendCommentToWebHook(String comments, String title, String by) {
        WebHookModel webHookModel = new WebHookModel();
        // Collect the facts of the message
        List<WebHookFact> components = new ArrayList<>();


        WebHookFact comments_ = new WebHookFact();
        comments_.setName("Comments");
        if(title.equalsIgnoreCase("Error Add RFID")){
            comments_.setValue("Error Add RFID Log - Android");
        }else if(title.equalsIgnoreCase("Submit Report")){
            comments_.setValue("Submit Report Log - Android");
        }

        components.add(comments_);


        WebHookFact webHookFact = new WebHookFact();
        webHookFact.setName("Response");
        webHookFact.setValue(comments);
        components.add(webHookFact);

        WebHookFact webHookFact1 = new WebHookFact();
        webHookFact1.setName("By");
        webHookFact1.setValue(by);
        components.add(webHookFact1);

        // Set our facts to our webhookmodel
        List<WebHookSection> webHookSections = new ArrayList<WebHookSection>();
        WebHookSection webHookSection = new WebHookSection();
        webHookSection.setTitle(title);
        webHookSection.setWebHookFacts(components);
        webHookSections.add(webHookSection);
        webHookModel.setWebHookSections(webHookSections);

        RestClient.WebhookInterface webHookClientLogs = RestClient.getWebHookClientLogs();
        Call<JsonElement> call;
        // An exact match ignoring case, trailing slash included; any other prefix selects the
        // production endpoint.
        if (Methods.getPrefixUrl().equalsIgnoreCase("https://portalstandby.example/")) {
            call = webHookClientLogs.sentWebhookStandBy(webHookModel);
        } else {
            call = webHookClientLogs.sentWebhookProduction(webHookModel);
        }
        // The response and any failure are ignored.
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
            }
        });
    }
    /**
     * The parameter named Response shadows the retrofit2 type name inside this method, which is
     * why the callback below spells out retrofit2.Response in full.
     */
    public static void sendAddChargerResponseToWebHook(String request,String Response, String title, String by) {
        WebHookModel webHookModel = new WebHookModel();
        // Collect the facts of the message
        List<WebHookFact> components = new ArrayList<>();


        WebHookFact comments_ = new WebHookFact();
        comments_.setName("Comments");

        // The Comments label is fixed here, whatever title is passed.
        comments_.setValue("Charge Spot Result Log - Android");

        components.add(comments_);


        WebHookFact webHookFact = new WebHookFact();
        webHookFact.setName("Request");
        webHookFact.setValue(request);
        components.add(webHookFact);

        WebHookFact webHookFact2 = new WebHookFact();
        webHookFact2.setName("Response");
        webHookFact2.setValue(Response);
        components.add(webHookFact2);

        WebHookFact webHookFact1 = new WebHookFact();
        webHookFact1.setName("By");
        webHookFact1.setValue(by);
        components.add(webHookFact1);

        // Set our facts to our webhookmodel
        List<WebHookSection> webHookSections = new ArrayList<WebHookSection>();
        WebHookSection webHookSection = new WebHookSection();
        webHookSection.setTitle(title);
        webHookSection.setWebHookFacts(components);
        webHookSections.add(webHookSection);
        webHookModel.setWebHookSections(webHookSections);

        RestClient.WebhookInterface webHookClientLogs = RestClient.getWebHookClientLogs();
        Call<JsonElement> call;
        // Uses the same standby-or-production choice as sendCommentToWebHook.
        if (Methods.getPrefixUrl().equalsIgnoreCase("https://portalstandby.example/")) {
            call = webHookClientLogs.sentWebhookStandBy(webHookModel);
        } else {
            call = webHookClientLogs.sentWebhookProduction(webHookModel);
        }
        call.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, retrofit2.Response<JsonElement> response) {

            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
            }
        });
    }

}
