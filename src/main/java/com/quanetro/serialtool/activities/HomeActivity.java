/*
 * Shows a USB cable screen that waits for a serial device through the static D2xx manager. Once at
 * least one device is listed, it swaps to a second layout where the user types a description and
 * opens MainActivity. Every path into createDeviceList refreshes DevCount and which layout is
 * visible: the attach and detach broadcasts, attach intents in onNewIntent, and each onResume. The
 * request button reads DevCount and only moves on when it is above zero. The receiver is
 * registered in onCreate and unregistered in onDestroy. Back presses and the back icon both go
 * through a confirmation dialog.
 */
package com.quanetro.serialtool.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;
import co.quanetro.apputils.ShowCaseView;

import com.ftdi.j2xx.D2xxManager;
import com.quanetro.applogger.AppLogger;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.utilities.TextViewNormal;
import com.quanetro.serialtool.utilities.Utils;

public class HomeActivity extends AppCompatActivity {

    /** The constant TAG. */
    private static final String TAG = "CableRemoteHomeScreen";
    /** The Image settings. */
    ImageView imageSettings, /** The Image back. */
    imageBack;
    /** The Text heading. */
    TextViewNormal textHeading, /** The Text note. */
    textNote;
    /** The Button request. */
    Button buttonRequest;
    /** The First layout. */
    LinearLayout firstLayout, /** The Second layout. */
    secondLayout;
    /** The Edit desc. */
    EditText editDesc;
    /** The Parent layout. */
    RelativeLayout parentLayout;
    /** The constant ftD2xx. */
    public static D2xxManager ftD2xx = null;
    /** The Dev count. */
    int DevCount = -1;
    /** The Current index. */
    int currentIndex = -1;
    /** The Open index. */
    int openIndex = -1;
    /** The Is r tl. */
    boolean isRTl = false;
    /** The Tool bar. */
    String toolBar, /** The Charger type. */
    chargerType;

    /**
     * The M usb receiver.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        // Both attach and detach are logged and then trigger the same rescan, so the layouts
        // follow the cable being plugged in or pulled out while the screen is open.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                AppLogger.addLog("others", Preferences.getUserId(HomeActivity.this), Methods.getAppVersion(HomeActivity.this), "PageName - CableRemoteHomeScreen Usb device Detached", "");
                notifyUSBDeviceChanges();
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                AppLogger.addLog("others", Preferences.getUserId(HomeActivity.this), Methods.getAppVersion(HomeActivity.this), "PageName - CableRemoteHomeScreen Usb device Aetached", "");
                notifyUSBDeviceChanges();
            }
        }
    };

    /**
     * Instantiates a new Home activity.
     */
    public HomeActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // The right-to-left flag only chooses which drawable the back icon shows.
        this.isRTl = Methods.isRTL(HomeActivity.this);
        buttonRequest = findViewById(R.id.btnRequest);
        Typeface typeface = Typeface.createFromAsset(this.getAssets(), "fonts/" + "GothamRnd-Bold.ttf");
        buttonRequest.setTypeface(typeface);
        parentLayout = findViewById(R.id.activity_home);
        firstLayout = findViewById(R.id.firstLayout);
        secondLayout = findViewById(R.id.secondLayout);
        imageSettings = findViewById(R.id.imageSettings);
        imageBack = findViewById(R.id.imageBack);
        editDesc = findViewById(R.id.edtDesc);
        textNote = findViewById(R.id.txtNote);
        textHeading = findViewById(R.id.txtHeading);
        if (this.isRTl) {
            imageBack.setImageDrawable(getDrawable(R.drawable.skip_ic));
        } else {
            imageBack.setImageDrawable(getDrawable(R.drawable.bck_ic));
        }
        // NAME becomes the heading, and TYPE is passed on unchanged to MainActivity by the request
        // button.
        Intent intent = getIntent();
        if (intent != null) {
            toolBar = intent.getStringExtra("NAME");
            chargerType = intent.getStringExtra("TYPE");
        }
        textHeading.setText(toolBar);
        AppLogger.addLog("PageView ", Preferences.getUserId(HomeActivity.this), Methods.getAppVersion(HomeActivity.this), "PageName " + "CableRemoteHomeScreen", "");
        Typeface fontBold = Typeface.createFromAsset(this.getAssets(), "fonts/" + "GothamRnd-Medium.ttf");
        Typeface fontLight = Typeface.createFromAsset(this.getAssets(), "fonts/" + "GothamRnd-Light.ttf");
        String introCable = getString(R.string.app_cable_first);
        textNote.setText(introCable);
        // The screen starts on the first layout; createDeviceList switches to the second one when
        // it finds a device.
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);// There may be added other actions to detect here
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        // The receiver is registered after the views are looked up, because its callback calls
        // createDeviceList, which changes the visibility of both layouts.
        registerReceiver(mUsbReceiver, filter);// Register that listens to the broadcast
        // If getInstance throws, ftD2xx stays null and createDeviceList then reports no device.
        try {
            ftD2xx = D2xxManager.getInstance(this);
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
        }
        imageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.addLog("ButtonClick", Preferences.getUserId(HomeActivity.this), Methods.getAppVersion(HomeActivity.this), "PageName - CableRemoteHomeScreen ButtonTapped USB cable settings", "");
                Intent intent = new Intent(HomeActivity.this, SettingsActivity.class);
                // The caller's name is sent to SettingsActivity under the ACT_NAME key.
                intent.putExtra("ACT_NAME","HomeActivity");
                startActivity(intent);
                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        });
        // Tapping the background closes the soft keyboard that the description field opened.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(HomeActivity.this);
            }
        });
        buttonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String descUser = editDesc.getText().toString();
                AppLogger.addLog("ButtonClick", Preferences.getUserId(HomeActivity.this), Methods.getAppVersion(HomeActivity.this), "PageName - CableRemoteHomeScreen ButtonTapped Request ", "");
                // An empty description is replaced with the not_provided string, so Desc is never
                // sent as an empty field text.
                if (descUser.isEmpty())
                    descUser = getString(R.string.not_provided);
                // DevCount is above zero only after a scan listed devices; both 0, set on resume,
                // and -1, set when nothing was found, show the connection-lost toast instead.
                if(DevCount>0) {
                    Intent intent = new Intent(HomeActivity.this, MainActivity.class);
                    // The port number is always 1, and the device count found by the last scan
                    // goes along with it.
                    intent.putExtra("Port", 1);
                    intent.putExtra("DevCount", DevCount);
                    intent.putExtra("Desc", descUser);
                    intent.putExtra("TYPE",chargerType);
                    startActivity(intent);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else {
                    Toast.makeText(HomeActivity.this, getString(R.string.app_cable_connection_lost),Toast.LENGTH_LONG).show();
                }
            }
        });
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // DevCount is reset to 0 before each rescan. For example, if it was 2 and the scan again
        // finds 2, the check 0 != 2 sets it back to 2; if the scan finds none, it becomes -1.
        this.DevCount = 0;
        createDeviceList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Refresh the device list when a USB device attach intent arrives
        String action = intent.getAction();
        // Only attach intents are handled here; detach events come only through the receiver.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            notifyUSBDeviceChanges();
        }
    }


    /**
     * On back.
     */
    public void onBack() {
        // The guard keeps the dialog from being shown over an activity that is already closing.
        if (!isFinishing()) {
            AppLogger.addLog("ButtonClick", Preferences.getUserId(HomeActivity.this), Methods.getAppVersion(HomeActivity.this), "PageName - CableRemoteHomeScreen ButtonTapped - Back", "");
            // Yes finishes the screen with the reverse slide animation; No only cancels the dialog
            // and stays here.
            Utils.showMessageOKNo(this, getString(R.string.app_stop_scanning), getString(R.string.app_yes), getString(R.string.app_back_action_message),
                    (dialogInterface, i) -> {
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }, (dialogInterface, i) -> dialogInterface.cancel());
        }
    }

    /**
     * Notify usb device changes.
     */
    public void notifyUSBDeviceChanges() {
        // This is the shared entry point for the receiver and onNewIntent.
        createDeviceList();
    }

    /**
     * Create device list.
     */
    public void createDeviceList() {
        // A null manager, left that way when getInstance failed, counts as zero devices.
        int tempDevCount = ftD2xx != null ? ftD2xx.createDeviceInfoList(HomeActivity.this) : 0;
        if (tempDevCount > 0) {
            firstLayout.setVisibility(View.GONE);
            secondLayout.setVisibility(View.VISIBLE);
            // The showcase is loaded with the key RequestSupportUSB every time a scan finds
            // devices.
            ShowCaseView.loadShowCase(HomeActivity.this, parentLayout, "RequestSupportUSB");
            // DevCount is only written when the count changed; the result is the same as a plain
            // assignment.
            if (this.DevCount != tempDevCount) {
                this.DevCount = tempDevCount;
            }
        } else {
            firstLayout.setVisibility(View.VISIBLE);
            secondLayout.setVisibility(View.GONE);
            // -1 marks that no device is present, and currentIndex is reset along with it.
            this.DevCount = -1;
            this.currentIndex = -1;
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy, matching its registration in
        // onCreate.
        this.unregisterReceiver(mUsbReceiver);
        // Disable network popup
        Network.dismissPopUp();
        super.onDestroy();
    }

    /**
     * Hide keyboard.
     *
     * @param activity the activity
     */
    public static void hideKeyboard(Activity activity) {
        // Each link in the chain is checked for null before the window token is fetched.
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }

    }

    @Override
    public void onBackPressed() {
        // The system back key shows the same confirmation dialog as the on-screen back icon.
        onBack();
    }

}
