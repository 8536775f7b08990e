/*
 * Builds Retrofit services on demand. Each getter builds a new OkHttp client with the Methods
 * timeouts, and a new Retrofit whose base is Methods.getbasUrl(), and then creates the interface
 * proxy from it. Because nothing is cached, a change to the stored server address takes effect
 * with the next getter call. Bodies are converted to JSON with Gson.
 */
package com.quanetro.applogger.restServices;

import co.quanetro.apputils.Methods;

import com.quanetro.applogger.SlackRequestModel;
import com.quanetro.dbmodule.dbmodels.LogModel;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit clients of the app log: the batch upload of stored log rows and the message sent when
 * that upload fails. Both post to the API base of Methods, as it is when they are asked for.
 */
public class RestClient {
    private static final String UPLOAD_LOGS = "UploadLogs";
    private static final String SEND_SLACK = "SendSlackMessage";

    /**
     * Built anew on every call, so each client reads the current server address and timeouts.
     */
    private static Retrofit build() {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .build();
        // Retrofit requires the base URL to end in '/'. getbasUrl ends in "api/", so UploadLogs
        // resolves under it.
        return new Retrofit.Builder()
                .baseUrl(Methods.getbasUrl())
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static LogClientInterface getClient() {
        return build().create(LogClientInterface.class);
    }

    public static SlackClientInterface getSlackClient() {
        return build().create(SlackClientInterface.class);
    }

    public interface LogClientInterface {
        /**
         * Posts the rows as one JSON array to the base URL plus UploadLogs. The caller executes or
         * enqueues the Call.
         */
        @POST(UPLOAD_LOGS)
        Call<ResponseBody> uploadLogs(@Body List<LogModel> logModels);
    }

    public interface SlackClientInterface {
        /**
         * The reply is read as generic JSON, so no fixed response shape is assumed.
         */
        @POST(SEND_SLACK)
        Call<JsonElement> sentSlack(@Body SlackRequestModel model);
    }
}
