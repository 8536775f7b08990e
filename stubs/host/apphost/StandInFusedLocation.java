/*
 * Keeps the listeners in one static list fed by fix(); unlike Play services, no LocationRequest is
 * read, no settings are checked and connecting never fails, so interval, priority and a
 * switched-off location change nothing.
 */
package apphost;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for Google Play services' fused location provider, which Robolectric's phone lacks:
 * a GoogleApiClient connects at once (Play services present and up to date), the location settings
 * check succeeds, and the listeners the app registers through FusedLocationApi get the fixes the
 * host's location action gives (as the phone's GPS would). Registered as Robolectric shadows of
 * the library's GoogleApiClient.Builder and of its FusedLocationApi and SettingsApi
 * implementations (src/test/resources/robolectric.properties).
 */
public final class StandInFusedLocation {

    private static final List<LocationListener> listeners = new ArrayList<>();

    private StandInFusedLocation() {
    }

    /** A new phone: no app listens yet. */
    static void reset() {
        listeners.clear();
    }

    /** A fix at this place reaches every listener of a connected client, on the main thread. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        for (LocationListener listener : new ArrayList<>(listeners)) {
            listener.onLocationChanged(location);
        }
    }

    /** GoogleApiClient.Builder.build(): a client that connects to the stand-in provider. */
    @Implements(className = "com.google.android.gms.common.api.GoogleApiClient$Builder")
    public static class ClientBuilder {
        @RealObject
        private Object builder;

        /**
         * Keeps only the ConnectionCallbacks found in the builder's list fields. Added APIs,
         * failure listeners and enableAutoManage are ignored, so this client never connects by
         * itself, as an auto-managed library client does.
         */
        @Implementation
        public GoogleApiClient build() {
            Client client = new Client();
            for (Field field : builder.getClass().getDeclaredFields()) {
                if (field.getType() == ArrayList.class) {
                    field.setAccessible(true);
                    try {
                        for (Object item : (ArrayList<?>) field.get(builder)) {
                            if (item instanceof GoogleApiClient.ConnectionCallbacks) {
                                client.callbacks.add((GoogleApiClient.ConnectionCallbacks) item);
                            }
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            return client;
        }
    }

    /** FusedLocationApi: listeners of connected clients are kept for the fixes. */
    @Implements(className = "com.google.android.gms.internal.location.zzau")
    public static class FusedApi {
        /**
         * Each fix() reaches every kept listener at once, whatever interval the request sets.
         */
        @Implementation
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            if (client.isConnected() && !listeners.contains(listener)) {
                listeners.add(listener);
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            listeners.remove(listener);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    /** SettingsApi: the phone's location is on, so the settings check succeeds. */
    @Implements(className = "com.google.android.gms.internal.location.zzcc")
    public static class SettingsCheck {
        /**
         * Succeeds for any request, whereas the library's check reports that a resolution is
         * needed when location is off.
         */
        @Implementation
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            return PendingResults.immediatePendingResult(new LocationSettingsResult(Status.RESULT_SUCCESS, null));
        }
    }

    /** A client of the stand-in provider: connect() reports the connection on the main thread. */
    static final class Client extends GoogleApiClient {
        final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private boolean connected;

        @Override
        public void connect() {
            if (connected) {
                return;
            }
            // isConnected() is true from here, before onConnected runs, whereas the library's
            // client is not connected until the connection completes.
            connected = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                    if (connected) {
                        callback.onConnected(null);
                    }
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public ConnectionResult blockingConnect() {
            connect();
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return ConnectionResult.RESULT_SUCCESS;
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            reconnect();
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.remove(listener);
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return connected;
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
            return callbacks.contains(listener);
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }
    }
}
