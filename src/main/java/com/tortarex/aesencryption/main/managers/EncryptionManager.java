/*
 * Builds a one-off OkHttp client and Retrofit service for each instance, adds the stored session
 * headers to every request through an interceptor, and posts the DTO asynchronously. The
 * constructor reads the token and role id first. If either is missing, it reports an error at once
 * and makes no network call. The reply is read as raw JSON. Each instance calls exactly one of the
 * two listener methods, passing the reply's ResultString when present and null otherwise.
 */
package com.tortarex.aesencryption.main.managers;

import android.content.Context;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quanetro.serialtool.restservices.RestClient;
import com.tortarex.aesencryption.main.models.EncryptionDTO;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Uploads an encrypted charger access key (POST AddChargerAccessKey, body {PasswordType,
 * EncryptedPassword}) with the stored login token and role id. The upload starts in the
 * constructor; the result comes back through the Listener.
 */
public class EncryptionManager {

    /**
     * Relative path joined to the base URL from Methods.getbasUrl(); Retrofit only accepts a base
     * URL ending in a slash.
     */
    private static final String ADD_ACCESS_KEY = "AddChargerAccessKey";

    /**
     * Either callback may get null: success when ResultString is absent or JSON null, and error
     * whenever there is no message to pass on.
     */
    public interface Listener {
        void onEncryptUploadSuccess(String message);
        void onEncryptUploadError(String error);
    }

    interface EncryptionApi {
        @POST(ADD_ACCESS_KEY)
        Call<JsonElement> uploadAccessKey(@Body EncryptionDTO encryptionDTO);
    }

    public EncryptionManager(Context context, EncryptionDTO encryptionDTO, final Listener listener) {
        final String token = Preferences.getToken_2(context);
        final String roleId = Preferences.getUserId(context);
        // The check runs before any client is built, so a signed-out user gets
        // onEncryptUploadError(null) synchronously, inside the constructor call.
        if (token == null || roleId == null) {
            listener.onEncryptUploadError(null);
            return;
        }
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(Methods.connectionTimeout(), TimeUnit.SECONDS)
                .writeTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(Methods.readWriteTimeout(), TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // Every request is rebuilt with the token and role id captured above; the
                        // language code is read each time a request goes out rather than once.
                        Request request = chain.request().newBuilder()
                                .addHeader("LoginToken", token)
                                .addHeader("RoleId", roleId)
                                .addHeader("Lang", RestClient.getLanguageCode())
                                .addHeader("Platform", "Android")
                                .addHeader("Content-Type", "application/json")
                                .build();
                        return chain.proceed(request);
                    }
                }).build();
        EncryptionApi api = new Retrofit.Builder()
                .baseUrl(Methods.getbasUrl())
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(EncryptionApi.class);

        api.uploadAccessKey(encryptionDTO).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, retrofit2.Response<JsonElement> response) {
                try {
                    // A non-2xx status, an empty body, or a JSON array or primitive all end in
                    // onEncryptUploadError(null).
                    if (response.isSuccessful() && response.body() != null && response.body().isJsonObject()) {
                        JsonObject body = response.body().getAsJsonObject();
                        String resultString = body.has("ResultString") && !body.get("ResultString").isJsonNull()
                                ? body.get("ResultString").getAsString() : null;
                        // ResultCode may come as a number or as text; 200 alone means stored.
                        if (body.has("ResultCode") && body.get("ResultCode").getAsInt() == 200) {
                            listener.onEncryptUploadSuccess(resultString);
                        } else {
                            listener.onEncryptUploadError(resultString);
                        }
                    } else {
                        listener.onEncryptUploadError(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onEncryptUploadError(null);
                }
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Network failures, and timeouts from the limits set on the builder, arrive here
                // and carry no message.
                listener.onEncryptUploadError(null);
            }
        });
    }
}
