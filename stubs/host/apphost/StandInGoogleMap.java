/*
 * Fakes just enough of the Maps SDK for a screen to run without a renderer. The map view is a
 * coloured View, and every delegate call not shadowed here goes to a proxy that returns true for
 * booleans, zero for other primitives and null otherwise, so markers, styles and settings do
 * nothing.
 */
package apphost;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

/**
 * Stands in for the Google map of a SupportMapFragment, which needs Google Play services' map
 * renderer (not on Robolectric's phone): the fragment's map is ready at once, a map that keeps
 * its camera (where it looks, its zoom), moves the camera when the app animates it (with the
 * camera listeners' move-started, move and idle, as the renderer reports them) and draws nothing
 * but a plain placeholder; its settings and style are taken and ignored. Registered as Robolectric
 * shadows of SupportMapFragment's view and getMapAsync, GoogleMap's camera members and
 * CameraUpdateFactory.newLatLngZoom
 * (src/test/resources/robolectric.properties).
 */
public final class StandInGoogleMap {

    private StandInGoogleMap() {
    }

    /** A delegate that takes every call and answers nothing (the map's style, settings, ...). */
    private static <T> T inert(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> result = method.getReturnType();
            if (result == boolean.class) {
                return true;
            }
            if (result.isPrimitive() && result != void.class) {
                return result == float.class ? 0f : result == long.class ? 0L : result == double.class ? 0d : 0;
            }
            return null;
        }));
    }

    /**
     * SupportMapFragment.getMapAsync: the map is ready once the map fragment is on its screen (at
     * once when it already is); a fragment taken away before that never reports its map.
     */
    @Implements(className = "com.google.android.gms.maps.SupportMapFragment")
    public static class MapFragment {
        @RealObject
        private androidx.fragment.app.Fragment fragment;

        /** The map's view: a plain placeholder in a map's land colour where the renderer draws the map. */
        @Implementation
        public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle state) {
            android.view.View map = new android.view.View(inflater.getContext());
            map.setBackgroundColor(0xFFE8E4D8);
            return map;
        }

        @Implementation
        public void getMapAsync(OnMapReadyCallback callback) {
            GoogleMap map = new GoogleMap(inert(IGoogleMapDelegate.class));
            Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (fragment.isAdded() && fragment.getView() != null) {
                        callback.onMapReady(map);
                    } else if (!fragment.isRemoving() && !fragment.isDetached()) {
                        main.postDelayed(this, 100);
                    }
                }
            });
        }
    }

    /** CameraUpdateFactory.newLatLngZoom: an update that carries the camera position it asks for. */
    @Implements(className = "com.google.android.gms.maps.CameraUpdateFactory")
    public static class UpdateFactory {
        @Implementation
        public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) throws Exception {
            Constructor<CameraUpdate> create = CameraUpdate.class.getDeclaredConstructor(com.google.android.gms.dynamic.IObjectWrapper.class);
            create.setAccessible(true);
            return create.newInstance(ObjectWrapper.wrap(new CameraPosition(latLng, zoom, 0, 0)));
        }
    }

    /** GoogleMap: its camera and the listeners of the camera. */
    @Implements(className = "com.google.android.gms.maps.GoogleMap")
    public static class Map {
        private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
        private GoogleMap.OnCameraMoveStartedListener moveStarted;
        private GoogleMap.OnCameraMoveListener move;
        private GoogleMap.OnCameraIdleListener idle;

        @Implementation
        public UiSettings getUiSettings() throws Exception {
            Constructor<UiSettings> create = UiSettings.class.getDeclaredConstructor(IUiSettingsDelegate.class);
            create.setAccessible(true);
            return create.newInstance(inert(IUiSettingsDelegate.class));
        }

        @Implementation
        public CameraPosition getCameraPosition() {
            return camera;
        }

        @Implementation
        public void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
            moveStarted = listener;
        }

        @Implementation
        public void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
            move = listener;
        }

        @Implementation
        public void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
            idle = listener;
        }

        /** The camera flies to the update's position: move-started (by the app), a move, then idle. */
        @Implementation
        public void animateCamera(CameraUpdate update) {
            // The renderer reports many moves over an animation's length, but here the camera
            // jumps to the target in one onCameraMove. Idle always follows 300 ms later, whatever
            // the animation's duration.
            CameraPosition target = (CameraPosition) ObjectWrapper.unwrap(update.zza());
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                if (moveStarted != null) {
                    moveStarted.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION);
                }
                camera = target;
                if (move != null) {
                    move.onCameraMove();
                }
            });
            main.postDelayed(() -> {
                if (idle != null) {
                    idle.onCameraIdle();
                }
            }, 300);
        }
    }
}
