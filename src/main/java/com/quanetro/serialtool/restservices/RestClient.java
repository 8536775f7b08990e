/*
 * Builds and caches the Retrofit service proxies the app uses for its HTTP back ends. Each factory
 * builds an OkHttpClient with timeouts in seconds and, for most clients, an interceptor that adds
 * headers to every request. It then builds a Retrofit over that client and keeps the created
 * interface in a static field, so later calls reuse it. Credentials and base URLs are read when a
 * client is built, so callers must run the matching destroy method after those change, or the old
 * values keep being sent. Every factory except getClientMock overwrites the shared client that
 * retrofit() returns.
 */
package com.quanetro.serialtool.restservices;

import android.content.Context;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.serialtool.models.ChargerInfoModel;
import com.quanetro.serialtool.models.DataModel;
import com.quanetro.serialtool.models.LogRequest;
import com.quanetro.serialtool.models.PingResponseModel;
import com.quanetro.serialtool.models.SerialNumberPostModel;
import com.quanetro.serialtool.models.SimActivateSuspend.SimStatusChange;
import com.quanetro.serialtool.models.SimInfoModel;
import com.quanetro.serialtool.models.SimPostModel;
import com.quanetro.serialtool.models.simDetails.SimDetails;
import com.quanetro.serialtool.restservices.jsonpostobject.BannerObject;
import com.quanetro.serialtool.restservices.jsonpostobject.PostChargerInfo;
import com.quanetro.serialtool.restservices.jsonpostobject.PostLogin;
import com.quanetro.serialtool.restservices.jsonpostobject.PostMessage;
import com.quanetro.serialtool.restservices.jsonpostobject.PostPassword;
import com.quanetro.serialtool.restservices.jsonpostobject.PostUserName;
import com.quanetro.serialtool.restservices.jsonpostobject.PostVERSION;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * This class for initializing retrofit and okHttp and containing all the APIS
 */
public class RestClient {
    /**
     * Endpoint paths are relative and have no leading slash, so Retrofit appends them to the path
     * of the client's base URL; a leading slash would make them replace that path instead.
     * getAvailableModules uses the V2 path, not GET_AVAILABLE_MODULES.
     */
    public static final String GET_AVAILABLE_MODULES = "GetAvailableModulesWithStations";
    public static final String GET_AVAILABLE_MODULES_V2 = "GetAvailableModulesWithStationsV2";
    public static final String GET_BT_NAME = "GetVendorBluetoothName";
    private static final String POST_DEVICE_INFO2 = "GetSessionStart4";
    private static final String POST_MESSAGE2 = "PostInsertComments3";
    private static final String GET_PASSWORD = "GetChargerAccessKey";
    private static final String GET_PASSWORD_MC = "GetChargerAccessKeyMC";
    private static final String PING = "Sirius/Ping";
    private static final String GET_SERVER = "GetRemoteTechnicianServers";
    private static final String GET_MESSAGE = "GetComments2";
    private static final String GET_VERSION = "ApproveApplicationVersion";
    private static final String POST_LOGIN = "Login";
    private static final String GET_TOKEN = "GetLoginToken";
    private static final String GET_RESET = "ResetRolePassword";
    private static final String POST_PASSWORD_RECOVERY = "RecoverPasswordByUsername";
    private static final String GET_CHARGER_INFO = "RequestSerialChargerInformation";
    private static final String GET_LOG_REQUEST = "GetApplicationLogRequests";
    private static final String GET_BANNER = "Banner.json";
    private static final String GET_SHOWCASE_OBJECTS = "multitool.json";
    private static final String SEARCH_CHARGER_SERIAL = "SearchChargerBySerialnumber";
    private static final String SEARCH_SIM_CARD = "SearchSIMCard";

    /**
     * Cached service proxies, one per back end. Each is null until its factory first runs, and
     * again after its destroy method, which forces a rebuild on the next call.
     */
    private static GitApiRemoteSupportinterface gitApiRemoteSupportinterface;
    private static GitApiInterface gitApiInterface;
    private static LoginClientInterface loginClientInterface;
    private static BannerClientInterface bannerClientInterface;
    private static Showcaseinterface showcaseinterface;
    /**
     * Holds the last Retrofit built by any factory except getClientMock; each factory overwrites
     * it, so it is not tied to any one back end.
     */
    private static Retrofit client;
    private static InfinityClientinterface infinityClientinterface;

    /**
     * Maps the device language to the Lang header value. Older Java locale APIs report Hebrew as
     * "iw" and newer ones as "he"; both give "he", and anything else, e.g. "fr", gives "en". The
     * interceptors call this on every request, so a language change applies without rebuilding a
     * client.
     */
    public static String getLanguageCode() {
        String Lang = "en";
        switch (Locale.getDefault().getLanguage()) {
            case "he":
            case "iw":
                Lang = "he";
                break;
            default:
                Lang = "en";
                break;
        }
        return Lang;
    }

    /**
     * Returns the main API proxy. The interceptor captures key and userid only when the proxy is
     * first built. Later calls with different values still get the cached proxy sending the first
     * ones, until destroyGitApiinterface clears it.
     */
    public static GitApiInterface getClient(final String key, final String userid) {

        if (gitApiInterface == null) {
            // Date fields in response and request bodies are read and written with this pattern; Z
            // is a numeric offset such as +0200.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();


            // Connect, write and read timeouts come from Methods and are applied in seconds.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();

                            // Every request through this client carries the login token, role id,
                            // language, platform and a JSON content type. OkHttp rejects a null
                            // header value, so a null key or userid makes each request fail here
                            // rather than when the client is built.
                            Request newRequest = request.newBuilder()
                                    .addHeader("LoginToken", key)
                                    .addHeader("RoleId", userid)
                                    .addHeader("Lang", getLanguageCode())
                                    .addHeader("Platform", "Android")
                                    .addHeader("Content-Type", "application/json")
                                    .build();

                            return chain.proceed(newRequest);
                        }
                    }).build();

            // The base URL comes from Methods.getbasUrl at build time, and the Gson above converts
            // both request bodies and responses.
            client = new Retrofit.Builder()
                    .baseUrl(Methods.getbasUrl())
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            gitApiInterface = client.create(GitApiInterface.class);

        }
        return gitApiInterface;

    }

    /**
     * Login and password-recovery client. It adds no headers, so these calls carry no token or
     * role id, and it uses default Gson with no date pattern. It stays cached until
     * destroyLoginInterface.
     */
    public static LoginClientInterface getLoginClientInterface() {

        if (loginClientInterface == null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .build();


            client = new Retrofit.Builder()
                    .baseUrl(Methods.getbasUrl())
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            loginClientInterface = client.create(LoginClientInterface.class);
        }
        return loginClientInterface;
    }

    /**
     * Builds a new proxy on every call, against a fixed base URL, with OkHttp's default timeouts
     * and no headers. It stores the proxy in gitApiInterface, so later getClient calls return it
     * until destroyGitApiinterface runs. It does not touch the shared client.
     */
    public static GitApiInterface getClientMock(Context context) {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://mock-api.example/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        gitApiInterface = retrofit.create(GitApiInterface.class);


        return gitApiInterface;
    }

    /**
     * Remote-support proxy whose user id, user name, token and base URL are read from Preferences
     * once, at build time. Call destroyRemoteSupportClientInterface after any of them change so
     * the next call rebuilds with the new values. Retrofit throws if that base URL is null or
     * lacks a trailing slash.
     */
    public static GitApiRemoteSupportinterface getRemoteSupportClients(Context context) {
        if (gitApiRemoteSupportinterface == null) {
            final String userID = Preferences.getUserId(context);
            final String userName = Preferences.getUserName(context);
            final String key = Preferences.getToken_2(context);
            String baseUrl = Preferences.getBaseUrl(context);


            // The connect timeout comes from Methods.readWriteTimeout, while the write and read
            // timeouts are fixed at 30 seconds here.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            // Unlike getClient, this sends UserId and UserName instead of RoleId,
                            // and no Platform header.
                            Request newRequest = request.newBuilder()
                                    .addHeader("UserId", userID)
                                    .addHeader("UserName", userName)
                                    .addHeader("LoginToken", key)
                                    .addHeader("Lang", getLanguageCode())
                                    .addHeader("Content-Type", "application/json")
                                    .build();
                            return chain.proceed(newRequest);
                        }
                    }).build();


            client = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            gitApiRemoteSupportinterface = client.create(GitApiRemoteSupportinterface.class);
        }
        return gitApiRemoteSupportinterface;
    }


    public static BannerClientInterface getBannerClient() {

        if (bannerClientInterface == null) {

            // Built by appending a fixed path to Methods.getPrefixUrl. It needs its trailing slash
            // because Retrofit rejects base URLs without one, and Banner.json resolves under it.
            String bannerUrl = Methods.getPrefixUrl() + "quanetroWebsite/ForAppPurpose/Banner/com.quanetro.serialtool/5.3/";

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .build();


            client = new Retrofit.Builder()
                    .baseUrl(bannerUrl)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            bannerClientInterface = client.create(BannerClientInterface.class);
        }

        return bannerClientInterface;
    }

    /**
     * Ping client on Methods.getInfinityBaseUrl. Its AccessToken and UserId headers are fixed
     * literals, not the logged-in user's values, so it does not depend on login state.
     */
    public static InfinityClientinterface getInfinityClient() {
        if (infinityClientinterface == null) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .create();

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            Request newRequest = request.newBuilder()
                                    .addHeader("AccessToken", "YOUR_ACCESS_TOKEN")
                                    .addHeader("UserId", "3")
                                    .addHeader("Lang", getLanguageCode())
                                    .build();
                            return chain.proceed(newRequest);
                        }
                    })
                    .build();

            // The RxJava adapter lets methods on this interface return RxJava types; ping returns
            // a plain Call, which Retrofit handles without the adapter.
            client = new Retrofit.Builder()
                    .baseUrl(Methods.getInfinityBaseUrl())
                    .client(httpClient)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            infinityClientinterface = client.create(InfinityClientinterface.class);
        }
        return infinityClientinterface;

    }

    /**
     * The showcase client adds only the Lang header, and its base URL is a fixed path under
     * Methods.getPrefixUrl.
     */
    public static Showcaseinterface getShowcaseClient() {

        if (showcaseinterface == null) {

            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                    .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            Request newRequest = request.newBuilder()
                                    .addHeader("Lang", getLanguageCode())
                                    .build();
                            return chain.proceed(newRequest);
                        }
                    })
                    .build();


            client = new Retrofit.Builder()
                    .baseUrl(Methods.getPrefixUrl() + "quanetroWebsite/ForAppPurpose/Showcase/")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            showcaseinterface = client.create(Showcaseinterface.class);
        }

        return showcaseinterface;
    }


    /**
     * Returns the Retrofit from whichever factory built last, or null if none has run, so its base
     * URL and converters belong to that last-built client.
     */
    public static Retrofit retrofit() {

        return client;
    }

    /**
     * Each destroy method only nulls its own cached proxy. The shared client and any calls already
     * made are left alone, and the next factory call rebuilds with current credentials.
     */
    public static void destroyRemoteSupportClientInterface() {
        gitApiRemoteSupportinterface = null;
    }

    public static void destroyLoginInterface() {
        loginClientInterface = null;
    }

    public static void destroyBannerClientInterface() {
        bannerClientInterface = null;
    }

    public static void destroyinfintyClientInterface() {
        infinityClientinterface = null;
    }

    public static void destroyShowcaseClientInterface() {
        showcaseinterface = null;
    }

    public static void destroyGitApiinterface() {
        gitApiInterface = null;
    }


    /**
     * Remote-support calls, all relative to the base URL from Preferences. postDeviceInfo2 is sent
     * as a GET with query parameters, and the three-argument overload adds chargertype. Retrofit
     * leaves out any query parameter whose value is null.
     */
    public interface GitApiRemoteSupportinterface {
        @GET(POST_DEVICE_INFO2)
        Call<JsonElement> postDeviceInfo2(@Query("serialId") String serial, @Query("description") String description);

        @GET(POST_DEVICE_INFO2)
        Call<JsonElement> postDeviceInfo2(@Query("serialId") String serial, @Query("description") String description, @Query("chargertype") String modelID);

        @GET(GET_MESSAGE)
        Call<JsonElement> getMessage2(@Query("sessionID") String sessionId, @Query("commentsOwner") int ownerType);

        @POST(POST_MESSAGE2)
        Call<JsonElement> postMessage2(@Body PostMessage postMessage);
    }

    /**
     * Main API calls on getClient's base URL, with its headers. Methods returning JsonElement hand
     * back raw parsed JSON for callers to read, while the typed ones have Gson build the model
     * objects.
     */
    public interface GitApiInterface {

        @POST(GET_LOG_REQUEST)
        Call<JsonElement> getLogRequest(@Body LogRequest logRequest);

        @POST(GET_CHARGER_INFO)
        Call<JsonElement> getChargerInfo(@Body PostChargerInfo postChargerInfo);

        @POST(GET_PASSWORD)
        Call<JsonElement> getPassword(@Body PostPassword postPassword);

        /**
         * This no-argument getPassword is a GET to a different path from the POST that takes a
         * PostPassword body.
         */
        @GET(GET_PASSWORD_MC)
        Call<JsonElement> getPassword();

        @GET(GET_RESET)
        Call<JsonElement> getResetPassword();


        @GET(GET_SERVER)
        Call<JsonElement> getServer();

        @GET(GET_AVAILABLE_MODULES_V2)
        Call<JsonElement> getAvailableModules();

        @GET(GET_BT_NAME)
        Call<JsonElement> getBluettothName();

        @POST(GET_VERSION)
        Call<JsonElement> getVersion(@Body PostVERSION postVERSION);

        @GET(GET_TOKEN)
        Call<JsonElement> getLoginToken();

        /**
         * The SIM calls put key into the path. Retrofit URL-encodes the value, so a / or a space
         * becomes an escape sequence rather than an extra path segment.
         */
        @GET("suspend/{key}")
        Call<SimStatusChange> suspendSim(@Path("key") String key);

        @GET("activate/{key}")
        Call<SimStatusChange> activateSim(@Path("key") String key);

        @POST(SEARCH_CHARGER_SERIAL)
        Call<DataModel<List<ChargerInfoModel>>> searchWithSerial(@Body SerialNumberPostModel serialNumberPostModel);

        @POST(SEARCH_SIM_CARD)
        Call<DataModel<List<SimInfoModel>>> searchWithSimDetails(@Body SimPostModel simPostModel);

        @GET("get_sim_details/{key}")
        Call<SimDetails> getSimDetails(@Path("key") String serial);
    }

    public interface LoginClientInterface {
        @POST(POST_LOGIN)
        Call<JsonElement> postLogin(@Body PostLogin postLogin);

        @POST(POST_PASSWORD_RECOVERY)
        Call<JsonElement> postUserName(@Body PostUserName postUserName);
    }

    public interface BannerClientInterface {

        @GET(GET_BANNER)
        Call<BannerObject> getBannerObject();
    }


    public interface InfinityClientinterface {

        /**
         * The map is sent as a flat JSON object with one member per entry; e.g. key a with value b
         * becomes {"a":"b"}.
         */
        @POST(PING)
        Call<PingResponseModel> ping(@Body HashMap<String, String> serialId);
    }


    public interface Showcaseinterface {
        @GET(GET_SHOWCASE_OBJECTS)
        Call<JsonElement> getShowCaseObjects();
    }
}
