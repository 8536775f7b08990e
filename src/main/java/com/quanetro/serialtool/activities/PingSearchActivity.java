/*
 * Searches chargers by serial number, SIMs by ICCID, or SIMs by IP, then pings a chosen result and
 * reports the outcome. The search type arrives as an intent extra (100, 101 or 102). It sets the
 * hint, the request performSearch builds, which field a row shows as its title, and which
 * parameter the ping sends. Results come back through SearchChargerManager callbacks and are
 * mapped into PingSearchListModel rows for the adapter. Tapping a row opens a confirmation sheet
 * whose button calls PingManager, and the ping callback turns the returned status into a result
 * sheet whose retry button pings the same id again through callPingApi. Every request path shows
 * the loader and every callback hides it.
 */
package com.quanetro.serialtool.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Network;

import com.airbnb.lottie.LottieAnimationView;
import com.quanetro.procedures.utilities.TextViewCustom;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.adapters.PingSearchListAdapter;
import com.quanetro.serialtool.managers.PingManager;
import com.quanetro.serialtool.managers.SearchChargerManager;
import com.quanetro.serialtool.models.ChargerInfoModel;
import com.quanetro.serialtool.models.PingSearchListModel;
import com.quanetro.serialtool.models.SerialNumberPostModel;
import com.quanetro.serialtool.models.SimInfoModel;
import com.quanetro.serialtool.models.SimPostModel;
import com.quanetro.serialtool.utilities.EditTextNormal;
import com.quanetro.serialtool.utilities.TextViewNormal;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import dev.android.create_and_assign.restservices.RestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * The activity is its own listener for search results, row taps and ping outcomes, so it passes
 * itself as the callback to each manager and to the adapter.
 */
public class PingSearchActivity extends AppCompatActivity implements SearchChargerManager.SearchChargerManagerListener, PingSearchListAdapter.SearchAdapterListener, PingManager.PingListener {

    private ImageView imageBack;
    private EditTextNormal seacrhEt;
    /**
     * Read once in onCreate and used only to choose the back arrow drawable.
     */
    private boolean isRTL = false;
    private RecyclerView recyclerView;
    private PingSearchListAdapter pingSearchListAdapter;
    /**
     * loader is the busy overlay around requests, and noReseultrRel is the panel shown when a
     * search returns a null or empty list.
     */
    private RelativeLayout parentLayout, loader, noReseultrRel;
    /**
     * 0 when the extra is missing; otherwise 100 for serial, 101 for SIM or 102 for IP, the same
     * values PingTestActivity sends.
     */
    private int searchType;
    /**
     * True only in IP mode, where SIM results are shown with the IP as the row title.
     */
    private boolean isReverse;
    /**
     * Screen-local codes that select the content of the result sheet, mapped from the ping status
     * strings in onPingSuccess.
     */
    public static final int PING_SUCCESS = 200;
    public static final int PING_FAILURE = 300;
    public static final int PING_NOT_FOUND = 400;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping_search);
        isRTL = Methods.isRTL(PingSearchActivity.this);
        imageBack = findViewById(R.id.imageBack);
        seacrhEt = findViewById(R.id.search_et);
        parentLayout = findViewById(R.id.parent_rel_ps);
        loader = findViewById(R.id.layoutAvi);
        recyclerView = findViewById(R.id.recycler_view);
        noReseultrRel = findViewById(R.id.no_result_rel);
        Intent intent = getIntent();
        // Right-to-left layouts use the skip icon as the back arrow, others use the prev icon.
        if(isRTL){
            imageBack.setImageDrawable(getDrawable(R.drawable.skip_ic));
        }else {
            imageBack.setImageDrawable(getDrawable(R.drawable.prev_ic));

        }
        if(intent != null){
            // A missing extra gives 0, which leaves the hint unset and matches no case in later
            // switches, so neither searches nor empty-input toasts happen.
            searchType = intent.getIntExtra("search_type",0);
            if(searchType != 0){
                String hint = "";
                switch (searchType){
                    case 100:
                        hint = getString(R.string.search_serial_no);
                        break;
                    case 101:
                        hint = getString(R.string.search_sim);
                        break;
                    case 102:
                        // Only IP mode sets isReverse; the adapter and ping code rely on the row
                        // title then being the IP.
                        isReverse = true;
                        hint = getString(R.string.search_ip);
                        break;
                }
                seacrhEt.setHint(hint);
            }
        }
        // A search runs only on the keyboard's search action; the text is trimmed first, so input
        // of only spaces is treated as empty.
        seacrhEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(seacrhEt.getText().toString().trim());
                    return true;
                }
                // Other editor actions return false so the default handling still applies.
                return false;            }
        });
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView.addItemDecoration(new
                DividerItemDecoration(PingSearchActivity.this, DividerItemDecoration.VERTICAL));
        LinearLayoutManager layoutManager=new LinearLayoutManager(PingSearchActivity.this,
                LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        // Created after searchType is read from the intent, because the adapter is constructed
        // with the type.
        pingSearchListAdapter = new PingSearchListAdapter(PingSearchActivity.this,searchType);
        recyclerView.setAdapter(pingSearchListAdapter);
    }
    /**
     * Hides the keyboard, then either shows a per-type toast for empty input or sends one search
     * request. The request is sent only when the network is both enabled and available; otherwise
     * the no-connection popup appears and the loader stays hidden.
     */
    private void performSearch(String data){
        Methods.hideKeyboard(PingSearchActivity.this);
        if(!data.equalsIgnoreCase("")){
            seacrhEt.clearFocus();
            if (Network.isNetworkEnabled(PingSearchActivity.this)&&
                    Network.isNetworkAvailable(PingSearchActivity.this)) {
                // Clears the no-result panel left by a previous empty search before the new
                // request goes out.
                noReseultrRel.setVisibility(View.GONE);
                switch (searchType){
                    case 100:
                        SerialNumberPostModel serialNumberPostModel = new SerialNumberPostModel();
                        serialNumberPostModel.setSerial(data);
                       loader.setVisibility(View.VISIBLE);
                        SearchChargerManager searchChargerManager = new SearchChargerManager();
                        // The request codes 100 and 200 are echoed back as mCode, but this
                        // screen's callbacks do not read it.
                        searchChargerManager.searchWithSerial(PingSearchActivity.this,serialNumberPostModel,this,100);
                        break;
                    case 101:
                        SimPostModel simPostModel = new SimPostModel();
                        simPostModel.setICCID(data);
                        loader.setVisibility(View.VISIBLE);
                        SearchChargerManager searchChargerManager2 = new SearchChargerManager();
                        // SIM and IP modes both go through searchForSim and differ only in which
                        // field of SimPostModel is set. Both land in onSearchForSimSuccess.
                        searchChargerManager2.searchForSim(PingSearchActivity.this,simPostModel,this,200);
                        break;
                    case 102:
                        SimPostModel simPostModel2 = new SimPostModel();
                        simPostModel2.setIP(data);
                        loader.setVisibility(View.VISIBLE);
                        SearchChargerManager searchChargerManager3 = new SearchChargerManager();
                        searchChargerManager3.searchForSim(PingSearchActivity.this,simPostModel2,this,200);
                        break;
                }
            } else {
                Network.showNoConnection(PingSearchActivity.this,
                        null, parentLayout, true,getWindow());
            }
        }else {
            switch (searchType){
                case 100:
                    Toast.makeText(this, R.string.search_serial_empty, Toast.LENGTH_SHORT).show();;
                    break;
                case 101:
                    Toast.makeText(this, R.string.empty_enter_iccid, Toast.LENGTH_SHORT).show();;
                    break;
                case 102:
                    Toast.makeText(this, R.string.empty_ip, Toast.LENGTH_SHORT).show();;
                    break;
            }
        }
    }
    /**
     * Confirmation sheet for a tapped result. Its connect button pings the serial number (the
     * row's title) or, for a SIM, its IP.
     */
    private void checkConnectionBottomSheet(final PingSearchListModel model) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(PingSearchActivity.this);
        View sheetView = getLayoutInflater().inflate(R.layout.check_connection_bottom_sheet, null);
        // The sheet height is fixed at 220 dp, converted to pixels by Network.dpToPx.
        mBottomSheetDialog.setContentView(sheetView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , Network.dpToPx(220)));
        TextViewNormal titleText=sheetView.findViewById(R.id.id_tv);
        CardView connectCard =sheetView.findViewById(R.id.connect_card);
        ImageView closeImage=sheetView.findViewById(R.id.close_iv);
        titleText.setText(model.getTitle());
        connectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (Network.isNetworkEnabled(PingSearchActivity.this)&&
                            Network.isNetworkAvailable(PingSearchActivity.this)) {
                        // uid travels through pingCharger and comes back as id in the ping
                        // callbacks. There it is shown in the result sheet and reused by the retry
                        // button.
                        String uid = "";
                        HashMap<String,String> params = new HashMap<>();
                        // The loader goes up and the sheet closes before the request starts, so
                        // the sheet never reopens on this path.
                        loader.setVisibility(View.VISIBLE);

                        mBottomSheetDialog.dismiss();
                        switch (searchType){
                            case 100:
                                // In serial mode the row title is the serial number, set from
                                // ChargerInfoModel.getSerial.
                                uid = model.getTitle();
                                params.put("serialNumber",model.getTitle());
                                break;
                            // In SIM mode the row title is an ICCID and its description the
                            // SIM's IP, which is what is pinged.
                            case 101:
                                uid = model.getDescription();
                                params.put("ipAddress",model.getDescription());
                                break;
                            // In IP mode isReverse put the IP in the title.
                            case 102:
                                uid = model.getTitle();
                                params.put("ipAddress",model.getTitle());
                                break;
                            default:
                                params.put("","");
                                break;
                        }

                        PingManager pingManager = new PingManager();
                        // Request code 201; the outcome arrives in onPingSuccess or onPingError.
                        pingManager.pingCharger(PingSearchActivity.this,params,PingSearchActivity.this,uid,201);
                    } else {
                        Network.showNoConnection(PingSearchActivity.this,
                                null, parentLayout, true,getWindow());
                    }
                }catch (Exception e){
                    // The loader is hidden here because no callback will arrive to hide it after
                    // an exception.
                    loader.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
        // Outside taps do not close the sheet, and the next line stops it being dragged away, so
        // only the close icon or the connect button dismisses it.
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        // requireNonNull throws if the dialog has no window yet.
        BottomSheetBehavior.from(Objects.requireNonNull(mBottomSheetDialog.getWindow()).getDecorView().findViewById(R.id.design_bottom_sheet)).setHideable(false);
        mBottomSheetDialog.show();
    }

    /**
     * Builds the result sheet for one ping outcome. status picks the animation, title, description
     * and button label, and id is put into the description. A status other than the three
     * constants leaves all texts empty.
     */
    private void showStatusBottomSheet(final String id, int status) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(PingSearchActivity.this);
        View sheetView = getLayoutInflater().inflate(R.layout.ping_status_bottom_sheet, null);
        mBottomSheetDialog.setContentView(sheetView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , Network.dpToPx(220)));
        TextViewCustom titleText=sheetView.findViewById(R.id.id_tv);
        TextViewNormal descText=sheetView.findViewById(R.id.desc_tv);
        TextViewNormal buttonText=sheetView.findViewById(R.id.button_tv);
        LottieAnimationView animationView = sheetView.findViewById(R.id.lottie_view);
        CardView connectCard =sheetView.findViewById(R.id.connect_card);
        ImageView closeImage=sheetView.findViewById(R.id.close_iv);
        String title = "", description = "", buttonNameText = "";

        switch (status){
            case PING_SUCCESS:
                animationView.setAnimation(R.raw.connectedlottie);
                title = getString(R.string.app_success);
                description = getString(R.string.app_ping_connectio_to) + " "+ id + " " +
                        getString(R.string.app_ping_was_success) + " "+ getString(R.string.tap_button_check_connection);
                buttonNameText = getString(R.string.app_retry);
                break;
            case PING_FAILURE:
                animationView.setAnimation(R.raw.failedlottie);
                title = getString(R.string.app_bluetooth_failed) ;
                description =
                        getString(R.string.app_ping_connectio_to) + " "+ id + " "+ getString(R.string.app_ping_failed)
                                +" "+ getString(R.string.tap_button_check_connection);
                buttonNameText = getString(R.string.app_retry);
                break;
            case PING_NOT_FOUND:
                animationView.setAnimation(R.raw.notfound);
                title = getString(R.string.app_oops) ;
                buttonNameText = getString(R.string.app_retry);
                // Only the "en" and "iw"/"he" language codes set a description here. The Hebrew
                // form moves id to the end of the sentence instead of after "could not find".
                if(RestClient.getLanguageCode().equalsIgnoreCase("en")) {
                    description =
                            getString(R.string.could_not_find) + " " + id + ". " +
                                    getString(R.string.tap_button_check_connection);
                }else if(RestClient.getLanguageCode().equalsIgnoreCase("iw") || RestClient.getLanguageCode().equalsIgnoreCase("he")){
                    description =
                            getString(R.string.could_not_find) + ". " +
                                    getString(R.string.tap_button_check_connection) + " " + id;
                }
                break;
        }

        titleText.setText(title);
        descText.setText(description);
        buttonText.setText(buttonNameText);
        // Playback is posted 300 ms later, so it starts after show() at the end of this method has
        // run.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                animationView.playAnimation();
            }
        }, 300);
        // Retry dismisses the sheet and pings the same id again. Without a network connection the
        // sheet stays open behind the no-connection popup.
        connectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Network.isNetworkEnabled(PingSearchActivity.this)&&
                        Network.isNetworkAvailable(PingSearchActivity.this)) {
                    mBottomSheetDialog.dismiss();
                callPingApi(id);
            } else {
                Network.showNoConnection(PingSearchActivity.this,
                        null, parentLayout, true,getWindow());
            }
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        BottomSheetBehavior.from(Objects.requireNonNull(mBottomSheetDialog.getWindow()).getDecorView().findViewById(R.id.design_bottom_sheet)).setHideable(false);
        mBottomSheetDialog.show();
    }

    /**
     * Rebuilds the ping parameters from id alone. In SIM mode id is the IP the first ping used
     * (the row description), so sending it as ipAddress repeats the same request.
     */
    private void callPingApi(final String id){
        try {
            HashMap<String, String> params = new HashMap<>();
            loader.setVisibility(View.VISIBLE);
            switch (searchType){
                case 100:
                    params.put("serialNumber",id);
                    break;
                case 101:
                    params.put("ipAddress",id);
                    break;
                case 102:
                    params.put("ipAddress",id);
                    break;
            }
            PingManager pingManager = new PingManager();
            pingManager.pingCharger(PingSearchActivity.this,params,PingSearchActivity.this,id,201);
        } catch (Exception e) {
            loader.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the Network.showNoConnection calls above when the screen goes away.
        Network.dismissPopUp();
    }

    @Override
    public void onBackPressed() {
        finish();
        // The slide plays in the reverse direction of the right_in/left_out transition
        // PingTestActivity uses to open this screen.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    public void onSearchWithSerialSuccess(List<ChargerInfoModel> chargerInfoModelList, int mCode) {
        loader.setVisibility(View.GONE);
        // A null or empty list shows the no-result panel and clears rows from any earlier search.
        if(chargerInfoModelList!=null&&chargerInfoModelList.size()>0){
            List<PingSearchListModel> pingSearchListModels = new ArrayList<>();
            for(ChargerInfoModel model : chargerInfoModelList){
                PingSearchListModel searchListModel = new PingSearchListModel();
                // In serial mode the ping reads the title, so the serial number must go there; the
                // charger type is only shown.
                searchListModel.setTitle(model.getSerial());
                searchListModel.setDescription(model.getChargerType());
                pingSearchListModels.add(searchListModel);
            }
            pingSearchListAdapter.updateList(pingSearchListModels);
        }else {
            noReseultrRel.setVisibility(View.VISIBLE);
            pingSearchListAdapter.clearList();
        }
    }

    @Override
    public void onSearchWithSerialError(String message, int mCode) {
        loader.setVisibility(View.GONE);
        // The manager's message is shown as is, and the earlier list stays on screen.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSearchForSimSuccess(List<SimInfoModel> simInfoModelList, int mCode) {
        loader.setVisibility(View.GONE);
        if(simInfoModelList!=null&&simInfoModelList.size()>0){
            List<PingSearchListModel> pingSearchListModels = new ArrayList<>();
            for(SimInfoModel model : simInfoModelList){
                PingSearchListModel searchListModel = new PingSearchListModel();
                /**
                 * If its IP, we are just changing the places
                 */
                if(isReverse){
                    searchListModel.setDescription(model.getICCID());
                    searchListModel.setTitle(model.getIP());

                }else {
                    searchListModel.setTitle(model.getICCID());
                    searchListModel.setDescription(model.getIP());
                }
                pingSearchListModels.add(searchListModel);
            }
            pingSearchListAdapter.updateList(pingSearchListModels);
        }else {
            noReseultrRel.setVisibility(View.VISIBLE);
            pingSearchListAdapter.clearList();
        }
    }

    @Override
    public void onSearchForSimError(String message, int mCode) {
        loader.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSearchItemClick(PingSearchListModel pingSearchListModel) {
        // Tapping a row only opens the confirmation sheet; nothing is pinged until its connect
        // button is pressed.
        checkConnectionBottomSheet(pingSearchListModel);
    }

    @Override
    public void onPingSuccess(String status, String id, int mCode) {
        loader.setVisibility(View.GONE);
        // The status strings are matched exactly and by case. Any other value only hides the
        // loader and shows no sheet.
        switch (status){
            case "OK":
                showStatusBottomSheet(id, PING_SUCCESS);
                break;
            case "Unreachable":
                showStatusBottomSheet(id, PING_FAILURE);
                break;
            case "NOT_FOUND":
                showStatusBottomSheet(id, PING_NOT_FOUND);
                break;
        }
    }

    @Override
    public void onPingError(String errorMessage, String id, int mCode) {
        loader.setVisibility(View.GONE);
        // errorMessage is not shown; the user always sees the fixed ping_error text.
        Toast.makeText(this, R.string.ping_error, Toast.LENGTH_SHORT).show();
    }
}
