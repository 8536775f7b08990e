/*
 * Builds Retrofit service proxies for the backend, a file-server base, a geocoding service, two
 * webhook bases and a mock host, each on its own OkHttp client. Timeouts come from Methods, from
 * fixed values or from OkHttp defaults. Callers pick a factory, get an interface back and run its
 * Call objects, which return a raw JsonElement or ResponseBody that the caller then parses. The
 * authenticated factories rebuild on every call and add an interceptor that stamps login, language
 * and, in one overload, role headers. The header-free, file-server and webhook factories build
 * once and cache their proxy in static fields. Each factory except the mock overwrites the shared
 * client whenever it builds.
 */
package com.quanetro.procedures.restservices;

import android.content.Context;

import co.quanetro.apputils.Methods;

import com.quanetro.procedures.models.WebHookModel;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public class RestClient {

    /**
     * Holds the last Retrofit instance that a non-mock factory built, so what retrofit() returns
     * depends on which factory built most recently.
     */
    private static Retrofit client;
    /**
     * Holds whichever backend-style proxy was created last; the authenticated, caller-base,
     * geocoding and mock factories all reassign it, and none of them reads it back.
     */
    private static GitApiInterface gitApiInterface;
    /**
     * Null means the next getOwnCloudClient call builds a new proxy; destroyOwncloudClient resets
     * it to null.
     */
    private static OwncloudInterface owncloudInterface;
    private static GitApiInterfaceWithoutHeader gitApiInterfaceWithoutHeader;
    /**
     * Alert and log webhook proxies are cached separately, so each keeps the base URL it was first
     * built with.
     */
    private static WebhookInterface webhookInterface;
    private static WebhookInterface webhookInterfaceLogs;


    /**
     * Relative path for the alert webhook, resolved against the base URL fixed in
     * getWebHookClient.
     */
    private static final String WEBHOOK = "YOUR_WEBHOOK_ID";


    /**
     * Base URLs for the log webhook; getWebHookClientLogs picks one of them on its first call
     * only.
     */
    private static final String WEBHOOK_STANDBY_URL = "https://outlook.office.com/webhook/YOUR_STANDBY_WEBHOOK_KEY/IncomingWebhook/YOUR_STANDBY_WEBHOOK_TOKEN/";
    private static final String WEBHOOK_PRODUCTION_URL = "https://outlook.office.com/webhook/YOUR_PRODUCTION_WEBHOOK_KEY/IncomingWebhook/YOUR_PRODUCTION_WEBHOOK_TOKEN/";

    /**
     * Log webhook paths for sentWebhookProduction and sentWebhookStandBy, resolved against
     * whichever log base URL was chosen.
     */
    private static final String WEBHOOK_STANDBY = "YOUR_LOG_WEBHOOK_ID";
    private static final String WEBHOOK_PRODUCTION = "YOUR_LOG_WEBHOOK_ID";


    /**
     * Endpoint names resolved relative to Methods.getbasUrl(); they must be compile-time constants
     * because Retrofit annotation values have to be constant expressions.
     */
    private static final String GET_ROLE_STATION = "GetRoleStationsByModuleId";
    private static final String GET_ROLE_JOBS = "GetRoleJobs";
    private static final String GET_ALL_ROLE_JOBS = "GetAllRoleJobs";
    private static final String POST_JOB_CARD = "UpdateRoleJobV2";
    private static final String POST_ASSIGNED = "AssignJobCard2";
    private static final String GET_ASSIGNED_JOBS_BY_REFID = "GetAssignedJobsByRefId";
    private static final String UPDATE_JOB_CARD_PARTIALLY = "UpdateRoleJobPartially";
    private static final String GET_ALL_ASSIGNED = "GetRoleAllAssignedJobs";
    private static final String GET_GEO = "json";

    /**
     * Maps the device locale to the Lang header value: Hebrew gives he and every other language
     * gives en. Some runtimes report Hebrew under the legacy code iw, so both codes are matched.
     * Example: a French device reports fr, which falls to the default and returns en.
     */
    public static String getLanguageCode() {

        String languageToLoad = Locale.getDefault().getLanguage();

        switch (languageToLoad) {
            case "iw":
            case "he":
                languageToLoad = "he";
                break;
            default:
                languageToLoad = "en";
                break;
        }

        return languageToLoad;
    }

    /**
     * Builds a fresh authenticated proxy on every call. The key and userid captured by the
     * interceptor stay fixed for that proxy, so calling again with a new token gives a new proxy
     * while older ones keep sending the old values.
     */
    public static GitApiInterface getClient(Context context, final String key, final String userid) {
        // Date fields in bodies are written and parsed with this pattern; Z stands for a numeric
        // offset such as +0200.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        // Connect, write and read limits come from Methods and are in seconds.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        // Every outgoing request is rebuilt with these headers. addHeader appends
                        // rather than replaces, so a header the call already carries is sent
                        // twice. Lang is computed per request, so a locale change reaches later
                        // requests without a rebuild.
                        Request newRequest = originalRequest.newBuilder()
                                .addHeader("LoginToken",key)
                                .addHeader("RoleId",userid)
                                .addHeader("Lang",getLanguageCode())
                                .addHeader("Content-Type","application/json")
                                .build();
                        return chain.proceed(newRequest);
                    }
                }).build();

        // The base URL is read from Methods at build time; a later change there only applies from
        // the next getClient call.
        client = new Retrofit.Builder()
                .baseUrl(Methods.getbasUrl())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        gitApiInterface = client.create(GitApiInterface.class);
        return gitApiInterface;
    }

    /**
     * Builds the alert webhook proxy once and returns the cached one afterwards. It uses fixed
     * limits of 10 s to connect and 20 s to read and write, independent of Methods, and the
     * default Gson.
     */
    public static WebhookInterface getWebHookClient() {
        if (webhookInterface == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();

            // Retrofit rejects a base whose path lacks a trailing slash, and WEBHOOK is appended
            // after that slash.
            client = new Retrofit.Builder()
                    .baseUrl("https://outlook.office.com/webhook/YOUR_STANDBY_WEBHOOK_KEY/IncomingWebhook/YOUR_ALERT_WEBHOOK_TOKEN/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            webhookInterface = client.create(WebhookInterface.class);
        }


        return webhookInterface;
    }

    /**
     * Chooses the log webhook base by comparing Methods.getPrefixUrl() case-insensitively with the
     * standby prefix; any other prefix selects production. The choice is made once and nothing in
     * this class clears webhookInterfaceLogs, so switching prefix later keeps the first base.
     */
    public static WebhookInterface getWebHookClientLogs() {
        if (webhookInterfaceLogs == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();

            // getPrefixUrl() must not return null here, because equalsIgnoreCase is called on its
            // result.
            if (Methods.getPrefixUrl().equalsIgnoreCase("https://portalstandby.company.example/")) {

                client = new Retrofit.Builder()
                        .baseUrl(WEBHOOK_STANDBY_URL)
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
            } else {

                client = new Retrofit.Builder()
                        .baseUrl(WEBHOOK_PRODUCTION_URL)
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
            }


            webhookInterfaceLogs = client.create(WebhookInterface.class);
        }


        return webhookInterfaceLogs;
    }


    /**
     * Same setup as the three-argument overload, but the interceptor sends only LoginToken, Lang
     * and Content-Type, so requests from this proxy carry no RoleId.
     */
    public static GitApiInterface getClient(Context context, final String key) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request originalRequest = chain.request();
                        Request newRequest = originalRequest.newBuilder()
                                .addHeader("LoginToken",key)
                                .addHeader("Lang",getLanguageCode())
                                .addHeader("Content-Type","application/json")
                                .build();
                        return chain.proceed(newRequest);
                    }
                }).build();

        client = new Retrofit.Builder()
                .baseUrl(Methods.getbasUrl())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        gitApiInterface = client.create(GitApiInterface.class);
        return gitApiInterface;
    }

    public static GitApiInterfaceWithoutHeader getClient() {
        if (gitApiInterfaceWithoutHeader == null) {
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .build();

            client = new Retrofit.Builder()
                    .baseUrl(Methods.getbasUrl())
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            gitApiInterfaceWithoutHeader = client.create(GitApiInterfaceWithoutHeader.class);
        }

        return gitApiInterfaceWithoutHeader;
    }

    /**
     * Same shape as the header-free proxy but rooted at Methods.getOwnCloudBase(), and cached
     * until destroyOwncloudClient clears it.
     */
    public static OwncloudInterface getOwnCloudClient() {
        if (owncloudInterface == null) {
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .build();

            client = new Retrofit.Builder()
                    .baseUrl(Methods.getOwnCloudBase())
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            owncloudInterface = client.create(OwncloudInterface.class);
        }

        return owncloudInterface;
    }


    /**
     * Drops the cached proxy so the next getOwnCloudClient call rebuilds it against the current
     * base; proxies already handed out keep their old base.
     */
    public static void destroyOwncloudClient(){
        owncloudInterface = null;

    }

    /**
     * Builds an uncached proxy with no auth headers against a base URL the caller supplies.
     * Retrofit throws IllegalArgumentException if baseUrl is not a valid HTTP or HTTPS URL, or if
     * it has a path that does not end in a slash.
     */
    public static GitApiInterface getClientFTP(Context context, String baseUrl) {
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .build();

        client = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        gitApiInterface = client.create(GitApiInterface.class);
        return gitApiInterface;
    }


    /**
     * Geocoding proxy with no auth interceptor, built anew on each call; the API key travels as
     * the key query parameter of getGeoLocation instead.
     */
    public static GitApiInterface getGeoClientWithKey(Context context) {


        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .build();

        client = new Retrofit.Builder()
                .baseUrl("https://maps.googleapis.com/maps/api/geocode/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        gitApiInterface = client.create(GitApiInterface.class);
        return gitApiInterface;
    }

    /**
     * Runs on OkHttp's default client, so timeouts are the library defaults rather than values
     * from Methods.
     */
    public static GitApiInterface getClientMock(Context context) {


        OkHttpClient okHttpClient = new OkHttpClient();

        // The mock Retrofit instance is not kept as the shared client
        gitApiInterface = new Retrofit.Builder()
                .baseUrl("https://mock-api.example/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GitApiInterface.class);
        return gitApiInterface;
    }

    /**
     * Returns null until a non-mock factory has built; a caller that needs a particular base
     * should keep the proxy it was given instead.
     */
    public static Retrofit retrofit() {
        return client;
    }


    /**
     * Responses come back as untyped JsonElement trees, and bodies are serialized by the Gson of
     * whichever factory built the proxy. Every method is a POST except getAllAssigned and
     * getGeoLocation, which are GET.
     */
    public interface GitApiInterface {
        @POST(GET_ALL_ROLE_JOBS)
        Call<JsonElement> getAllRoleJobs();

        @POST(GET_ROLE_STATION)
        Call<JsonElement> getRoleStation(@Body PostModuleId postModuleId);

        @POST(GET_ROLE_JOBS)
        Call<JsonElement> getRoleJobs(@Body PostJobCardType postJobCard);

        /**
         * Gson writes PostJobCardUrl with its field names as keys: JobCardId, JSONUrl, HTMLUrl and
         * IsPartial.
         */
        @POST(POST_JOB_CARD)
        Call<JsonElement> postJobCard(@Body PostJobCardUrl postJobCardUrl);

        @POST(POST_ASSIGNED)
        Call<JsonElement> postAssigned(@Body PostJobCardId postJobCardIdm);

        /**
         * Takes any JsonObject, so the caller builds the body shape itself.
         */
        @POST(UPDATE_JOB_CARD_PARTIALLY)
        Call<JsonElement> postJobcardStatus(@Body JsonObject jobcardStatus);

        @POST(GET_ASSIGNED_JOBS_BY_REFID)
        Call<JsonElement> getRelatedJobCards(@Body JsonObject refJobIds);


        @GET(GET_ALL_ASSIGNED)
        Call<JsonElement> getAllAssigned();

        /**
         * On the proxy from getGeoClientWithKey this requests json under the geocoding base with
         * key, address and sensor as query parameters; Retrofit URL-encodes each value.
         */
        @GET(GET_GEO)
        Call<JsonElement> getGeoLocation(@Query("key") String keys, @Query("address") String address,
                                         @Query("sensor") boolean sensor);

    }

    public interface GitApiInterfaceWithoutHeader {
        @GET
        Call<ResponseBody> getJobCard(@Url String url);
    }

    public interface OwncloudInterface {
        @GET
        Call<ResponseBody> getJobCard(@Url String url);
    }

    /**
     * WebHookModel is serialized with the default Gson. Which host the paths reach depends on
     * whether the proxy came from getWebHookClient or getWebHookClientLogs.
     */
    public interface WebhookInterface {

        @POST(WEBHOOK)
        Call<JsonElement> sentWebhook(@Body WebHookModel webHookModel);

        @POST(WEBHOOK_PRODUCTION)
        Call<JsonElement> sentWebhookProduction(@Body WebHookModel webHookModel);

        @POST(WEBHOOK_STANDBY)
        Call<JsonElement> sentWebhookStandBy(@Body WebHookModel webHookModel);


    }





}
