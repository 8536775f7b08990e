/*
 * Wraps three SIM requests, each sent asynchronously with the stored token and user id: details by
 * ICCID, activation and suspension. All three follow one pattern. A 2xx response whose body and
 * getData are both non-null goes to the matching success callback. Any other status, empty data,
 * exception or transport failure goes to the matching error callback, which carries no message.
 * Each callback uses the listener passed into its own call, not the toolsListener field.
 */
package com.quanetro.serialtool.managers;

import android.content.Context;

import co.quanetro.apputils.Preferences;

import com.quanetro.serialtool.models.SimActivateSuspend.SimStatusChange;
import com.quanetro.serialtool.models.simDetails.SimDetails;
import com.quanetro.serialtool.restservices.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SimToolsManager {
    private simToolsListener toolsListener;
    private Context mContext;

    public interface simToolsListener {
        void onGetSimDetailsSuccess(SimDetails details);

        void onGetSimDetailsError();

        void onActivateSuccess(SimStatusChange statusChange);

        void onActivateError();

        void onSuspendSuccess(SimStatusChange statusChange);

        void onSuspendError();
    }

    /**
     * onGetSimDetailsSuccess receives the whole response body, not just its data part.
     */
    public void getSimDetails(Context context, String iccid, final simToolsListener listener) {
        mContext = context;
        this.toolsListener = listener;
        String _auth = Preferences.getUserId(mContext);
        RestClient.getClient(Preferences.getToken_2(mContext), _auth).getSimDetails(iccid).enqueue(new Callback<SimDetails>() {
            @Override
            public void onResponse(Call<SimDetails> call, Response<SimDetails> response) {
                try {
                    if (response.isSuccessful()) {
                        // A 2xx reply without data is treated as a failure, so success handlers
                        // can rely on getData() being non-null.
                        if (response.body() != null && response.body().getData() != null) {
                            SimDetails details = response.body();
                            listener.onGetSimDetailsSuccess(details);
                        } else listener.onGetSimDetailsError();
                    } else {
                        listener.onGetSimDetailsError();
                    }
                } catch (Exception e) {
                    // This also catches an exception thrown by onGetSimDetailsSuccess itself,
                    // which then leads to an error callback after the success one.
                    listener.onGetSimDetailsError();
                }
            }

            @Override
            public void onFailure(Call<SimDetails> call, Throwable t) {
                // Covers network errors and body conversion failures alike.
                listener.onGetSimDetailsError();
            }
        });
    }

    /**
     * The outcome arrives on onActivateSuccess or onActivateError. Both are called only when
     * onActivateSuccess itself throws.
     */
    public void activateSim(Context context, String serialId, final simToolsListener listener) {
        mContext = context;
        this.toolsListener = listener;
        String _auth = Preferences.getUserId(mContext);
        RestClient.getClient(Preferences.getToken_2(mContext), _auth).activateSim(serialId).enqueue(new Callback<SimStatusChange>() {
            @Override
            public void onResponse(Call<SimStatusChange> call, Response<SimStatusChange> response) {
                try {
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().getData() != null) {
                            SimStatusChange simStatusChange = response.body();
                            simStatusChange.toString();
                            listener.onActivateSuccess(simStatusChange);
                        } else listener.onActivateError();
                    } else {
                        listener.onActivateError();
                    }
                } catch (Exception e) {
                    listener.onActivateError();
                }
            }

            @Override
            public void onFailure(Call<SimStatusChange> call, Throwable t) {
                listener.onActivateError();
            }
        });
    }

    /**
     * Same flow as activateSim, for suspension. This listener parameter is not declared final, but
     * it is never reassigned, so the callback can still capture it.
     */
    public void suspendSim(Context context, String serialNumber, simToolsListener listener) {
        mContext = context;
        this.toolsListener = listener;
        String _auth = Preferences.getUserId(mContext);
        RestClient.getClient(Preferences.getToken_2(mContext), _auth).suspendSim(serialNumber).enqueue(new Callback<SimStatusChange>() {
            @Override
            public void onResponse(Call<SimStatusChange> call, Response<SimStatusChange> response) {
                try {
                    if (response.isSuccessful()) {
                        if (response.body() != null && response.body().getData() != null) {
                            SimStatusChange simStatusChange = response.body();
                            simStatusChange.toString();
                            listener.onSuspendSuccess(simStatusChange);
                        } else listener.onSuspendError();
                    } else {
                        listener.onSuspendError();
                    }
                } catch (Exception e) {
                    listener.onSuspendError();
                }
            }

            @Override
            public void onFailure(Call<SimStatusChange> call, Throwable t) {
                listener.onSuspendError();
            }
        });
    }
}
