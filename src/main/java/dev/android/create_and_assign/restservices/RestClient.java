/*
 * Builds Retrofit service proxies for the job card, role, template, customer and lead endpoints,
 * each factory setting up its own OkHttp client and Gson converter. The header-carrying factories
 * add a LoginToken (and optionally a RoleId), a Lang code and a JSON Content-Type to every request
 * through an interceptor. Each factory overwrites the shared static gitApiInterface, and all but
 * getClientMock also overwrite client, so the latest of those calls decides what retrofit()
 * returns. Callers run a factory first, then make calls through the interface it returns.
 */
package dev.android.create_and_assign.restservices;

import android.content.Context;

import co.quanetro.apputils.Methods;

import com.quanetro.procedures.restservices.PostJobCardType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import dev.android.create_and_assign.models.CustomerResp;
import dev.android.create_and_assign.models.LeadListDataResp;
import dev.android.create_and_assign.models.PostCustomerSearch;
import dev.android.create_and_assign.models.PostEditJobCard;
import dev.android.create_and_assign.restservices.jsonpostobjects.Assign;
import dev.android.create_and_assign.restservices.jsonpostobjects.AssignTo;
import dev.android.create_and_assign.restservices.jsonpostobjects.PostCode;
import dev.android.create_and_assign.restservices.jsonpostobjects.Template;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class RestClient {
    /**
     * Private and replaced by every factory call, so callers only ever see it through a factory's
     * return value.
     */
    private static GitApiInterface gitApiInterface;
    /**
     * Adapter from the most recent factory other than getClientMock; it stays null until one of
     * them has run.
     */
    private static Retrofit client;
    /**
     * The endpoint paths below are relative; Retrofit resolves them against the base URL of
     * whichever factory built the proxy.
     */
    private static final String GET_ALL_TEMPLATES = "GetAvailableJobCards";
    private static final String EDIT_JOB_CARD_TEMPLATE = "EditJobCardTemplate";
    private static final String POST_TEMPLATE = "AddJobCardTemplateV1";
    private static final String POST_ASSIGN = "AssignJobCardToWithDescription";
    private static final String GET_JOBCARD_MODULE = "GetJobCardModules";
    private static final String GET_ROLES = "GetModuleAssignableRoles";
    private static final String POST_ASSIGN_TO = "AssignJobCardUrlTo";
    private static final String GET_CUSTOMER = "SearchCustomerInMultitool";
    private static final String GET_LEAD = "GetLeadsByCustomerId";

    /**
     * Maps the device locale to one of two values for the Lang header. Java can report Hebrew as
     * the legacy code iw, so both iw and he give he; any other language, such as fr, gives en.
     */
    public static String getLanguageCode(){
        String languageCode = Locale.getDefault().getLanguage();
        switch (languageCode){
            case "he":
            case "iw": return "he";
            default: return "en";
        }
    }

    /**
     * Providing token
     *
     * @param context application context
     * @param Key  the LoginToken
     * @param userid the RoleID
     * @return api interface
     */
    public static GitApiInterface getClient(Context context, final String Key, final String userid) {
        // Dates in request and response bodies are converted with this pattern, which has second
        // precision and a numeric zone offset.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        // Methods supplies the timeout values, and they are read as seconds.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Runs for every request made through this proxy. Key and userid are
                        // captured when the factory is called, so a new token or role needs a new
                        // getClient call, while Lang is worked out per request and follows a
                        // locale change at once.
                        Request request = chain.request()
                                .newBuilder()
                                .addHeader("LoginToken", Key)
                                .addHeader("RoleId",userid)
                                .addHeader("Lang", getLanguageCode())
                                .addHeader("Content-Type", "application/json")
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
        // Methods.getbasUrl supplies the base URL, and Retrofit rejects one whose path does not
        // end in a slash.
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(Methods.getbasUrl())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        // Replaces the adapter from any earlier factory call, which changes what retrofit()
        // returns.
        client = restAdapter;
        gitApiInterface = client.create(GitApiInterface.class);
        return gitApiInterface;
    }

    /**
     * Works like the three-argument factory but leaves out the RoleId header, for calls that need
     * only the login token.
     */
    public static GitApiInterface getClient(Context context, final String Key) {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request()
                                .newBuilder()
                                .addHeader("LoginToken", Key)
                                .addHeader("Lang", getLanguageCode())
                                .addHeader("Content-Type", "application/json")
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(Methods.getbasUrl())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        client = restAdapter;
        gitApiInterface = client.create(GitApiInterface.class);
        return gitApiInterface;
    }


    /**
     * No token
     *
     * @param context application context
     * @return interface
     */
    public static GitApiInterface getClient(Context context) {
        // A lenient Gson lets this converter accept JSON that strict parsing would reject; no date
        // pattern is set and no interceptor adds headers.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .build();
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(Methods.getbasUrl())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        client = restAdapter;
        gitApiInterface = client.create(GitApiInterface.class);
        return gitApiInterface;
    }

    /**
     * Client for the given base url, without token
     *
     * @param context application context
     * @param url base url
     * @return  interface
     */
    public static GitApiInterface getClientFTP(Context context, String url) {
        // Unlike getClient, the base URL is the caller's url and the connect timeout is fixed at
        // 10 seconds; url must end in a slash or Retrofit rejects it.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .build();
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(url)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        client = restAdapter;
        gitApiInterface = client.create(GitApiInterface.class);
        return gitApiInterface;
    }


    /**
     * Uses a fixed geocoding base URL, a default Gson converter and no headers; it still replaces
     * client, so retrofit() afterwards returns this adapter.
     */
    public static GitApiInterface getGeoClient(Context context) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .build();
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl("http://maps.googleapis.com/maps/api/geocode/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        client = restAdapter;
        gitApiInterface = client.create(GitApiInterface.class);
        return gitApiInterface;
    }


    /**
     * Client for a mock server
     *
     * @param context application context
     * @return  interface
     */
    public static GitApiInterface getClientMock(Context context) {
        // A default OkHttpClient brings the library's default timeouts and no headers. This
        // adapter is not stored in client, so retrofit() keeps returning the one built by the
        // previous factory.
        OkHttpClient okHttpClient = new OkHttpClient();
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl("https://mock-api.example/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        gitApiInterface = restAdapter.create(GitApiInterface.class);
        return gitApiInterface;
    }

    /**
     * provide the retrofit client to call other methods.
     *
     * @return  retrofit client
     */
    public static Retrofit retrofit() {
        // Returns null if no factory other than getClientMock has run yet.
        return client;
    }

    /**
     * Each method returns an unexecuted Call that the caller runs with execute or enqueue. Most
     * endpoints give back a raw JsonElement for the caller to pick apart, while the lead and
     * customer endpoints map directly onto response models.
     */
    public interface GitApiInterface {

        @GET(GET_JOBCARD_MODULE)
        Call<JsonElement> getJobCardModules();

        /**
         * Role lookup is a POST whose body carries only the Code value.
         */
        @POST(GET_ROLES)
        Call<JsonElement> getRoles(@Body PostCode code);

        @POST(GET_ALL_TEMPLATES)
        Call<JsonElement> getAllTemplates(@Body PostJobCardType postJobCard);

        @POST(EDIT_JOB_CARD_TEMPLATE)
        Call<JsonElement> editJobCardTemplate(@Body PostEditJobCard postEditJobCard);

        @POST(POST_TEMPLATE)
        Call<JsonElement> postTemplate(@Body Template template);

        @POST(POST_ASSIGN)
        Call<JsonElement> postAssign(@Body Assign template);

        @POST(POST_ASSIGN_TO)
        Call<JsonElement> postAssignTo(@Body AssignTo template);

        /**
         * CustomerId is added to the URL as a query parameter using the number's toString, and
         * Retrofit leaves the parameter out when customerId is null.
         */
        @GET(GET_LEAD)
        Call<LeadListDataResp> getLeadList(@Query("CustomerId") Number customerId);

        @POST(GET_CUSTOMER)
        Call<CustomerResp> getCustomerList(@Body PostCustomerSearch postCustomerSearch);

    }

}
