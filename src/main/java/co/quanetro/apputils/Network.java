/*
 * Static helpers for connectivity checks and for a single full-screen "no connection" popup.
 * isNetworkAvailable inspects the active network, while isNetworkEnabled only checks whether
 * mobile data or Wi-Fi is switched on. showNoConnection shows either a toast or the popup. The
 * popup is kept in the static mPopupWindow; its dismiss listener and dismissPopUp set it back to
 * null so the next call can build a new one, and while a popup is showing, further calls do
 * nothing. dpToPx and the bar-height getters supply pixel sizes.
 */
package co.quanetro.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Method;

public class Network {
    /**
     * Non-null while a popup exists; it keeps the inflated layout, and with it the Activity
     * context, alive until it is cleared.
     */
    private static PopupWindow mPopupWindow;

    /**
     * Called after the Try Again button has dismissed the popup.
     */
    public interface RetryListener {
        void onNetworkRetry();
    }

    public static boolean isNetworkAvailable(Context mContext) {
        // Returns true only when the active network is Wi-Fi or mobile; other network types count
        // as unavailable.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Reports whether a radio is switched on, not whether a connection exists. It returns true
     * when mobile data is enabled, otherwise the Wi-Fi enabled state; if mobile data cannot be
     * read, it counts as off.
     */
    public static boolean isNetworkEnabled(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMobileDataEnabled = false;
        try {
            if (connectivityManager != null) {
                try {
                    // getMobileDataEnabled is hidden, so it is called through reflection
                    Method getMobileDataEnabledMethod = Class.forName(connectivityManager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
                    getMobileDataEnabledMethod.setAccessible(true);
                    // If reflection fails, mobile data counts as off and Wi-Fi is checked below.
                    isMobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
                } catch (Exception e1) {
                    isMobileDataEnabled = false;
                }
            }
            if (!isMobileDataEnabled) {
                WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    isMobileDataEnabled = wifiManager.isWifiEnabled();
                    return isMobileDataEnabled;
                }
                return isMobileDataEnabled;
            }
            return isMobileDataEnabled;
        } catch (Exception e) {
            return isMobileDataEnabled;
        }
    }

    /**
     * A true showToast shows only a short toast. A false value shows the popup unless one is
     * already showing. The popup path needs an Activity context, because it reads the window
     * metrics and finishes the Activity.
     */
    public static void showNoConnection(final Context mContext, final RetryListener retryListener, RelativeLayout anchorLayout, Boolean showToast, Window window) {
        try {
            if (showToast) {
                Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show();
            } else if (mPopupWindow == null || !mPopupWindow.isShowing()) {
                if (mContext != null) {
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.custom_no_connection_full_screen, null);
                    RelativeLayout btnTryAgain = layout.findViewById(R.id.btnTryAgain);
                    LinearLayout layoutLeftNoC = layout.findViewById(R.id.layoutLeftNoC);
                    RelativeLayout backlayout = layout.findViewById(R.id.backLayout);
                    int statusBarHeight = Preferences.getStatusHeight(mContext);
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((Activity) mContext).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                    // Example: a 2000px screen at density 2 with a stored 50px status bar gives
                    // 2000 - 76 - 50 = 1874. A stored height of 0 or less uses 25dp instead.
                    int screenHeight = statusBarHeight > 0 ? (metrics.heightPixels - dpToPx(38)) - statusBarHeight : (metrics.heightPixels - dpToPx(38)) - dpToPx(25);
                    // This works out to 38dp plus the status bar height, 76 + 50 = 126px in the
                    // example, whatever the screen size.
                    int backLayoutHeight = metrics.heightPixels - screenHeight;
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, backLayoutHeight);
                    backlayout.setLayoutParams(layoutParams);
                    // The last argument makes the popup non-focusable, so it does not take input
                    // focus from the window below.
                    mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
                    btnTryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Network.mPopupWindow != null) {
                                // Dismissing fires the dismiss listener, which clears mPopupWindow
                                // so a later call can build a fresh popup.
                                Network.mPopupWindow.dismiss();
                            }
                            if (retryListener != null) {
                                retryListener.onNetworkRetry();
                            }
                        }
                    });
                    layoutLeftNoC.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup is dismissed before the Activity finishes, so it is not
                            // left attached to a finishing window.
                            Network.dismissPopUp();
                            ((Activity) mContext).finish();
                            ((Activity) mContext).overridePendingTransition(R.anim.left_in, R.anim.right_out);
                        }
                    });
                    // Clearing the field here covers every way of dismissing, including outside
                    // touches.
                    mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            Network.mPopupWindow = null;
                        }
                    });
                    mPopupWindow.setOutsideTouchable(true);
                    mPopupWindow.showAtLocation(anchorLayout, Gravity.CENTER, 0, 0);
                }
            }
        } catch (IllegalArgumentException e) {
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Does nothing when no popup exists. If dismiss throws anything other than
     * IllegalArgumentException, the field is still cleared.
     */
    public static void dismissPopUp() {
        try {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        } catch (IllegalArgumentException e) {
        } catch (Exception e2) {
            mPopupWindow = null;
        }
    }

    /**
     * Uses the system display density, not a context's, and truncates the result: 38dp at density
     * 2.625 gives 99.75, returned as 99.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Looks up the platform dimen named navigation_bar_height; returns 0 when that resource does
     * not exist.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (identifier > 0) {
            return resources.getDimensionPixelSize(identifier);
        }
        return 0;
    }

    /**
     * Same lookup for status_bar_height, in pixels, with 0 when the resource is missing.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
