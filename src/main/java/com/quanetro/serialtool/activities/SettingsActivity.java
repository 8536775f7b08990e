/*
 * Shows the stored serial settings (baud, stop bits, data bits, parity, flow) as text, plus a
 * spinner for picking the server the app connects to. The ACT_NAME extra from the launching intent
 * decides which sections are hidden. onCreate first fills the spinner with only the server saved
 * in Preferences through onError, then asks ServerManager for the list. onServerSuccess rebuilds
 * mServerList with the saved server first and then each fetched server with a different URL, and
 * passes the matching names to loadServer. Picking an entry writes that server's name, port and
 * URL back to Preferences, so mServerList and the spinner strings must stay in the same order.
 */
package com.quanetro.serialtool.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.serialtool.R;
import com.quanetro.serialtool.managers.ServerManager;
import com.quanetro.serialtool.models.Server;
import com.quanetro.serialtool.utilities.TextViewNormal;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity implements ServerManager.Listener {
    RelativeLayout layoutSave,layoutParent;
    TextViewNormal  textBaud,textStop,textData,textParity,textFlow,textHeading;
    ImageView imageSettings,imageLeft;
    LinearLayout layoutRight,layoutLeft,layoutCharger,layoutServer;
    Spinner serverSpinner;
    String activityName;
    /**
     * Kept in step with the spinner entries: index pos in the spinner is the server at index pos
     * here.
     */
    List<Server> mServerList = null;
    private boolean isRTL = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        isRTL = Methods.isRTL(SettingsActivity.this);
        layoutRight = findViewById(R.id.layoutRight);
        // INVISIBLE keeps the right header slot's space in the layout, so the heading keeps its
        // position.
        layoutRight.setVisibility(View.INVISIBLE);
        imageLeft = findViewById(R.id.imageLeft);
        layoutLeft = findViewById(R.id.layoutLeft);
        layoutLeft.setVisibility(View.VISIBLE);
        textHeading = findViewById(R.id.txtHeading);
        textHeading.setText(getString(R.string.app_config));
        imageSettings = findViewById(R.id.imageRight);
        imageSettings.setImageResource(R.drawable.dot);
        serverSpinner = findViewById(R.id.serverSpinner);
        layoutParent = findViewById(R.id.activity_settings);
        layoutSave = findViewById(R.id.layoutSave);
        textBaud = findViewById(R.id.txtBaud);
        textStop = findViewById(R.id.txtStop);
        textData = findViewById(R.id.txtData);
        textParity = findViewById(R.id.txtParity);
        textFlow = findViewById(R.id.txtFlow);
        layoutCharger = findViewById(R.id.layoutCharger);
        layoutServer = findViewById(R.id.layoutServer);
        activityName= getIntent().getStringExtra("ACT_NAME");

        if (isRTL)
        {
            imageLeft.setImageDrawable(getDrawable(R.drawable.skip_ic));
        }else {
            imageLeft.setImageDrawable(getDrawable(R.drawable.prev_ic));
        }

        // BTMainActivity hides the charger section, CBMCActivity hides the server and save
        // sections, and any other name shows everything.
        if(activityName.equalsIgnoreCase("BTMainActivity")){
            layoutCharger.setVisibility(View.GONE);
        }else   if(activityName.equalsIgnoreCase("CBMCActivity")){
            layoutServer.setVisibility(View.GONE);
            layoutSave.setVisibility(View.GONE);
        }

        // Values are shown as read-only text; this screen has no controls that change them.
        textBaud.setText(String.valueOf(Preferences.getBaud(this)));
        textStop.setText(String.valueOf(Preferences.getStop(this)));
        textData.setText(String.valueOf(Preferences.getData(this)));
        textParity.setText(String.valueOf(Preferences.getParity(this)));
        textFlow.setText(String.valueOf(Preferences.getFlow(this)));

        // Fills the spinner with the saved server so it has an entry before the server list
        // arrives, or when it never does.
        onError();
        getServerList();


        layoutParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(SettingsActivity.this);
            }
        });

        layoutLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        layoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

    }


    /**
     * Load Server Spinner
     **/

    public void loadServer(List<String> serverdata) {
        // Clearing the adapter first drops the entries from an earlier load before the new list is
        // bound.
        serverSpinner.setAdapter(null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, serverdata);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        serverSpinner.setAdapter(adapter);
        // Setting an adapter normally fires onItemSelected for position 0 once the spinner is laid
        // out, which rewrites the saved server with its own values.
        serverSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // The size check keeps a selection from reading past the list if it is
                        // shorter than the spinner entries.
                        if (mServerList != null && mServerList.size() > pos) {
                            Preferences.setBaseName(SettingsActivity.this, mServerList.get(pos).getName());
                            Preferences.setBasePort(SettingsActivity.this, mServerList.get(pos).getPort());
                            Preferences.setBaseUrl(SettingsActivity.this, mServerList.get(pos).getUrl());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Falls back to the first entry, which is always the server that was
                        // already saved.
                        if (mServerList != null && mServerList.size() > 0) {
                            Preferences.setBaseName(SettingsActivity.this, mServerList.get(0).getName());
                            Preferences.setBasePort(SettingsActivity.this, mServerList.get(0).getPort());
                            Preferences.setBaseUrl(SettingsActivity.this, mServerList.get(0).getUrl());
                        }

                    }
                });
    }

    /**
     * Each link in the chain is null-checked before the window token is used; flag 0 hides the
     * keyboard without extra conditions.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    public void getServerList() {
        // Without a usable network, no request is made and the spinner keeps only the saved server
        // from onError.
        if (Network.isNetworkEnabled(SettingsActivity.this) && Network.isNetworkAvailable(SettingsActivity.this)) {
            try {
                new ServerManager().getServer(this, SettingsActivity.this, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The popup is skipped while finishing, since the activity's window is being torn
            // down.
            if(!isFinishing()) {
                Network.showNoConnection(SettingsActivity.this, null, layoutParent, true, getWindow());
            }
        }
    }
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onServerSuccess(List<Server> serverList) {
        // The saved server is rebuilt from Preferences and placed first, so position 0 always
        // keeps the current choice.
        Server mServer = new Server();
        mServer.setName(Preferences.getBaseName(this));
        mServer.setUrl(Preferences.getBaseUrl(this));
        mServer.setPort(Preferences.getBasePort(this));
        // Rebuild so positions match the spinner entries built below
        mServerList = new ArrayList<>();
        mServerList.add(mServer);
        List<String> mStr = new ArrayList<>();
        mStr.add(mServer.getName());
        if (serverList != null && serverList.size() > 0) {
            for (int i = 0; i < serverList.size(); i++) {
                // Servers whose URL matches the saved one, ignoring case, are skipped to avoid a
                // duplicate; saved URL A with fetched [A, B] gives [saved, B] and spinner names
                // [saved name, B's name].
                if (!serverList.get(i).getUrl().equalsIgnoreCase(Preferences.getBaseUrl(this))) {
                    mServerList.add(serverList.get(i));
                    mStr.add(serverList.get(i).getName());
                }
            }
        }
        loadServer(mStr);
    }


    @Override
    public void onServerError(String msg) {

    }

    /**
     * Appends to mServerList without clearing it; onServerSuccess later replaces the list as a
     * whole.
     */
    public void onError() {
        Server mServer = new Server();
        mServer.setName(Preferences.getBaseName(this));
        mServer.setUrl(Preferences.getBaseUrl(this));
        mServer.setPort(Preferences.getBasePort(this));
        if (mServerList == null) {
            mServerList = new ArrayList<>();
        }
        mServerList.add(mServer);
        List<String> mStr = new ArrayList<>();
        mStr.add(Preferences.getBaseName(this));
        loadServer(mStr);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any popup opened by Network.showNoConnection so it does not outlive the activity.
        Network.dismissPopUp();
    }
}
