/*
 * Shows a paged, searchable list of SIMs from the server, opens a detail bottom sheet for a tapped
 * SIM, and tracks activate, suspend and plan-change requests in a second list that survives
 * restarts through a Sugar ORM table. SimTestManager does the network calls and reports back
 * through the listener methods this activity implements. For example, newSimDataCall results
 * arrive in onGetSimDetailSuccessNew, onGetSimDetailFailedNew or onGetListEmpty, and tapped-SIM
 * details arrive in getSimdetailedResponseSuccess. Paging state lives in pageNumber, listSim and
 * hasReachedBottom, which the scroll listener, the search box, pull-to-refresh and the network
 * receiver all reset or advance. Pending requests are merged into requestList, written to the
 * database on a background scope, and refreshed one SIM at a time by msisdn.
 */
package com.quanetro.serialtool.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import co.quanetro.apputils.Methods
import co.quanetro.apputils.Network

import com.airbnb.lottie.LottieAnimationView
import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import co.quanetro.apputils.EditTextNormal
import com.quanetro.procedures.utilities.TextViewCustom
import com.quanetro.serialtool.R
import com.quanetro.serialtool.adapters.RequestRecyclerListAdapter
import com.quanetro.serialtool.adapters.SimListRecyclerAdapter
import com.quanetro.serialtool.adapters.SimToolListNewAdapter
import com.quanetro.serialtool.managers.PingManager
import com.quanetro.serialtool.managers.SimTestManager
import com.quanetro.serialtool.models.NewSimModel.Sim
import com.quanetro.serialtool.models.NewSimModel.SimDetail
import com.quanetro.serialtool.models.NewSimModel.SimPageNumber
import com.quanetro.serialtool.utilities.NetworkReciever
import com.quanetro.serialtool.utilities.TextViewNormal
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.orm.SugarRecord
import com.orm.query.Select

import java.util.ArrayList
import java.util.Objects
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements several manager and adapter listener interfaces, so most network results and row
 * clicks come back as overridden methods on this same instance and run on whatever thread the
 * caller uses.
 */
class SimTestActivity : AppCompatActivity(), SimListRecyclerAdapter.SimListClickListener,
    SimTestManager.SimTestListener,
    RequestRecyclerListAdapter.RequestClickListener,
    SimTestManager.GetSimDetailListener,  SimTestManager.SimListListnerNew,
    SimToolListNewAdapter.SimToolListNewListener, SimTestManager.SimDetailedListenerNew,
    NetworkReciever.NetworkReceiverListener {

    private lateinit var simListAdapter: SimListRecyclerAdapter
    private var simListNewAdapter:SimToolListNewAdapter? = null
    private lateinit var requestListAdapter: RequestRecyclerListAdapter
    /**
     * Read from the "perm" intent extra in onCreate. The detail sheet hides action buttons for
     * "Create" and "View" and partly for "Edit"; any other value, including null, leaves the
     * buttons as the status logic set them.
     */
    private var permissionType: String? = ""
    private var simList: MutableList<SimDetailsModel> = ArrayList()
    private var requestList: MutableList<SimDetailsModel> = ArrayList()
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    /**
     * Phone number of the last SIM tapped in the list, kept so callSimDetailApi can fetch the same
     * SIM again later without the row.
     */
    var phoneNumSim:String = " "
    /**
     * Set true when a list row is tapped and false by the detail sheet's close button. While true,
     * each detail sheet shown schedules a re-fetch two minutes later.
     */
    var checkApiBoolean = false
    /**
     * Created only by the two fixed-rate schedulers below, each of which checks for null first, so
     * at most one Timer runs; onDestroy cancels and clears it.
     */
    private var timer: Timer? = null
    /**
     * The currently shown SIM detail sheet, or null. The dismiss listener resets it to null, and
     * ping results are applied only while it is non-null.
     */
    var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Registered in onResume and unregistered in onPause; a new receiver is created on every
     * resume so the pair always matches.
     */
    private var mConnectivityReceiver: NetworkReciever? = null
    private var isTouched=false
    /**
     * One-based page index sent with each newSimDataCall. isLastItemDisplaying advances it,
     * onGetSimDetailFailedNew rolls it back, and every new search or reload puts it back to 1.
     * Both places that advance it cap it below 267.
     */
    private var pageNumber = 1
    /**
     * Rows shown by the new list adapter. onGetSimDetailSuccessNew replaces it with a copy of each
     * response, so code that holds the old reference does not see later pages.
     */
    private var listSim: MutableList<Sim> = ArrayList()
    /**
     * Guards against asking for the same next page twice. It starts true, so no paging happens
     * until the first successful page sets it false. It is set true when a page request goes out
     * and set false again on success or failure.
     */
    var hasReachedBottom = true
    /**
     * Builds both lists, wires the search box, refresh controls and back arrow, then starts the
     * first list load and restores saved requests. On first launch onResume follows right after,
     * and it loads the list again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sim_test)

        findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = false

        // Pull-to-refresh drops every loaded row and restarts from page 1 unfiltered. The recycled
        // view pool is cleared before notifyDataSetChanged so no stale row views are reused.
        // Offline, it shows only the no-connection panel and hides the list, error and no-result
        // views.
        findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).setOnRefreshListener {
            this.hideKeyboard(this)
            listSim.clear()
            findViewById<TextViewCustom>(R.id.sim_list_count_tv).text = getCountString(listSim.size)
            pageNumber = 1
            findViewById<ProgressBar>(R.id.progressBars).visibility = View.GONE
            findViewById<RecyclerView>(R.id.sim_list_recyclerview).recycledViewPool.clear()
            simListNewAdapter?.notifyDataSetChanged()
            if (Network.isNetworkAvailable(this) && Network.isNetworkEnabled(this)) {
                SimTestManager().newSimDataCall(this, this, SimPageNumber(pageNumber,"",""), listSim)
            } else{
                findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.VISIBLE
                findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility = View.GONE
                findViewById<RecyclerView>(R.id.sim_list_recyclerview).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.GONE
            }
            findViewById<EditTextNormal>(R.id.sim_search_et).setText("")
            findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = false
        }

        // The retry link on the API-failure panel re-runs whatever the search box currently asks
        // for; see tryagain.
        findViewById<TextViewNormal>(R.id.tv_tryagain).setOnClickListener{
            tryagain()
        }

        // The adapter is bound to the current listSim instance. Later loads hand it new lists
        // through updateList rather than relying on this reference.
        simListNewAdapter = SimToolListNewAdapter(listSim,this)
        findViewById<RecyclerView>(R.id.sim_list_recyclerview)
            .addItemDecoration(
                DividerItemDecoration(
                    this,
                    DividerItemDecoration.VERTICAL
                )
            )

        findViewById<RecyclerView>(R.id.sim_list_recyclerview)
            .layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        findViewById<RecyclerView>(R.id.sim_list_recyclerview).adapter = simListNewAdapter

        this.requestListAdapter = RequestRecyclerListAdapter(this)

        findViewById<RecyclerView>(R.id.request_recyclerview)
            .addItemDecoration(
                DividerItemDecoration(
                    this,
                    DividerItemDecoration.VERTICAL
                )
            )

        findViewById<RecyclerView>(R.id.request_recyclerview)
            .layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.request_recyclerview).adapter = requestListAdapter

        // Sets the first no-connection panel state before any request; the list itself is loaded
        // further down.
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.VISIBLE

        }

        // Opens the system settings screen so the user can turn on a network. The result is
        // ignored; onResume and the connectivity receiver reload once the user returns.
        findViewById<TextViewNormal>(R.id.tv_go_to_settings).setOnClickListener {
            val i = Intent(Settings.ACTION_SETTINGS)
            startActivityForResult(i, 0)
        }

        val arrowImage =
            if (Methods.isRTL(this)) findViewById<ImageView>(R.id.image_back_sim_iv) else findViewById<ImageView>(R.id.image_back_sim_iv)
        arrowImage.setImageDrawable(
            if (Methods.isRTL(this)) getDrawable(R.drawable.skip_ic) else getDrawable(
                R.drawable.prev_ic
            )
        )

        // Screen title and permission level both come from the launching intent; a missing "NAME"
        // extra keeps the layout's title.
        intent?.let {
            permissionType = it.getStringExtra("perm")

            it.getStringExtra("NAME")?.let { name ->
                findViewById<TextViewNormal>(R.id.screen_title_gsm_tv).text = name
            }
        }

        findViewById<ImageView>(R.id.image_back_sim_iv).setOnClickListener {
            onBackPressed()
        }
        // Losing focus on the search box hides the soft keyboard.
        findViewById<EditTextNormal>(R.id.sim_search_et).setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                Methods.hideKeyboard(this)
            }
        }

        // The search box drives queries as the user types. An empty box reloads the full list, 5
        // or more characters run a search, and 1 to 4 characters do nothing. For example, "1234"
        // sends nothing, while "12345" calls performSearch.
        findViewById<EditTextNormal>(R.id.sim_search_et)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Clearing the box restarts unfiltered paging from page 1. Offline, a toast
                    // appears only when the no-connection panel is not already visible, so the
                    // message is not shown twice.
                    if (s.isEmpty()) {
                        pageNumber = 1
                        if (Network.isNetworkAvailable(this@SimTestActivity) && Network.isNetworkEnabled(this@SimTestActivity)) {
                            listSim.clear()
                            pageNumber = 1
                            findViewById<RecyclerView>(R.id.sim_list_recyclerview).recycledViewPool.clear()
                            simListNewAdapter?.notifyDataSetChanged()
                            SimTestManager().newSimDataCall(this@SimTestActivity, this@SimTestActivity, SimPageNumber(pageNumber,"",""), listSim)

                        } else {
                            if (findViewById<LinearLayout>(R.id.ll_no_conn).visibility == View.GONE) {
                                Toast.makeText(
                                    this@SimTestActivity,
                                    getString(R.string.no_internet),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                    }
                    else if (s.length >= 5) {
                        // Each keystroke from the fifth character on starts a fresh search from
                        // page 1, so "12345" and then "123456" send two separate requests.
                        pageNumber = 1
                        performSearch(s.toString())

                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            })
        // The refresh icon clears the rows and reloads using the current pageNumber, which
        // getAllSimsNew does not reset.
        findViewById<ImageView>(R.id.sim_list_refresh_iv).setOnClickListener {
            listSim.clear()
            getAllSimsNew()
        }
        // Starts the first unfiltered load; pageNumber is still 1 here.
        getAllSimsNew()
        // Pending requests kept from earlier visits are shown again and refreshed.
        uiScope.launch {
            getFromDbAndUpdate()
        }
    }
    /**
     * Used by the retry link. It hides the failure panel and re-runs the search when the box holds
     * 5 or more characters, or otherwise reloads the unfiltered list from page 1. Offline, it
     * swaps the failure panel for the no-connection panel. Any exception is logged and swallowed.
     */
    private fun tryagain() {
        try {
            pageNumber = 1
            findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.GONE
            if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
                findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.GONE
                if (findViewById<EditTextNormal>(R.id.sim_search_et).text != null && findViewById<EditTextNormal>(R.id.sim_search_et).text!!.isNotEmpty() && findViewById<EditTextNormal>(R.id.sim_search_et).text.toString().length >= 5) {
                    pageNumber = 1
                    performSearch(findViewById<EditTextNormal>(R.id.sim_search_et).text.toString())
                } else {
                    SimTestManager().newSimDataCall(this, this, SimPageNumber(pageNumber,"",""), listSim)
                }
            } else {
                findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.GONE
                findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility = View.GONE
            }
        } catch (e:Exception){
            Log.e(className,e.toString())
        }
    }
    /**
     * Reloads the unfiltered list with the current pageNumber after clearing the rows, the search
     * text and the count label. Offline, it sets the count to "(0)" and toasts only when rows were
     * already shown. Exceptions are logged and swallowed.
     */
    private fun getAllSimsNew() {
        try {
            if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
                findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).visibility =
                    View.GONE
                findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).playAnimation()
                findViewById<ImageView>(R.id.sim_list_refresh_iv).visibility = View.GONE
                listSim.clear()
                findViewById<RecyclerView>(R.id.sim_list_recyclerview).recycledViewPool.clear()
                simListNewAdapter?.notifyDataSetChanged()
                // The adapter is also handed an empty list, so it shows nothing until the response
                // arrives, whatever list it held before.
                simListNewAdapter?.updateList(ArrayList())
                findViewById<ImageView>(R.id.sim_list_refresh_iv).visibility =
                    View.GONE
                findViewById<EditTextNormal>(R.id.sim_search_et).setText("")
                findViewById<TextViewCustom>(R.id.sim_list_count_tv).text = ""
                SimTestManager().newSimDataCall(this, this, SimPageNumber(pageNumber,"",""), listSim)
            } else {

                if (listSim.size > 0) {
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
                }
                findViewById<TextViewCustom>(R.id.sim_list_count_tv).text = getCountString(0)
                findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).visibility =
                    View.GONE
                findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).pauseAnimation()
                findViewById<ImageView>(R.id.sim_list_refresh_iv).visibility = View.GONE
            }
        }catch (e:Exception){
            Log.e(className,e.toString())
        }
    }


    /**
     * Registers the connectivity receiver, then restores the list. Online, it re-runs a search of
     * 5 or more characters, or otherwise the full list, always from page 1. Offline, rows already
     * loaded stay visible, and with none loaded the no-connection panel is shown.
     */
    override fun onResume() {
        super.onResume()
        mConnectivityReceiver = NetworkReciever(this)
        registerReceiver(
            mConnectivityReceiver, IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION
            )
        )
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.GONE
            findViewById<RecyclerView>(R.id.sim_list_recyclerview).visibility = View.VISIBLE
            // isNullOrEmpty is checked before the length so a null Editable never reaches
            // toString.
            if (!findViewById<EditTextNormal>(R.id.sim_search_et).text.isNullOrEmpty() && findViewById<EditTextNormal>(R.id.sim_search_et).text.toString().length >= 5) {

                pageNumber = 1
                performSearch(findViewById<EditTextNormal>(R.id.sim_search_et).text.toString())
            } else {
                pageNumber = 1
                getAllSimsNew()
            }
        } else {
            if (listSim.isNotEmpty()) {
                findViewById<RecyclerView>(R.id.sim_list_recyclerview).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.GONE
                findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.GONE
                findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility = View.GONE
                findViewById<RecyclerView>(R.id.sim_list_recyclerview).visibility = View.GONE
            }
        }

    }

    /**
     * Unregistering here matches the registration in onResume; the receiver is never registered
     * while the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        mConnectivityReceiver?.let {
            unregisterReceiver(it)
        }
    }
    /**
     * Stops any fixed-rate Timer, so no task keeps posting UI work after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
         timer?.cancel()
        timer = null
    }

    /**
     * The activity finishes first; the transition override then sets the exit animation for this
     * close.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }
    private fun performSearch(searchText: String) {
        try {
            listSim.clear()
            var searchIp = ""
            var searchIccid = searchText
            if (searchText.contains(".")) {
                searchIp = searchText
                searchIccid = ""
            }
            if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {

                SimTestManager().newSimDataCall(this, this, SimPageNumber(pageNumber,searchIccid,searchIp), listSim)

            } else {
                if (findViewById<LinearLayout>(R.id.ll_no_conn).visibility == View.GONE || findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility == View.VISIBLE){
                    Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }catch (e:Exception){
            Log.e(className,e.toString())
        }
    }


    private fun getAllSims() {

        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            Methods.hideKeyboard(this)
            findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).visibility =
                View.VISIBLE
            findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).playAnimation()
            findViewById<ImageView>(R.id.sim_list_refresh_iv).visibility = View.GONE
            simList.clear()
            simListAdapter.updateList(ArrayList())
            findViewById<ImageView>(R.id.sim_list_refresh_iv).visibility =
                View.GONE
            findViewById<EditTextNormal>(R.id.sim_search_et).setText("")
            findViewById<TextViewCustom>(R.id.sim_list_count_tv).text = ""
            SimTestManager().getAllSims(this, this, 100)

        } else {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
            findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).visibility =
                View.GONE
            findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).pauseAnimation()
            findViewById<ImageView>(R.id.sim_list_refresh_iv).visibility = View.VISIBLE
        }
    }

    /**
     * Wraps a count in parentheses for the count labels; 7 gives "(7)".
     */
    private fun getCountString(count: Int): String {
        return "($count)"
    }

    /**
     * Builds and shows the detail sheet for one SIM. showType 1 is a plain list entry and 2 is a
     * tracked request, matching FROM_SIM_LIST and FROM_REQUEST. Button visibility is set in three
     * passes: by SIM status, then by showType, then by permissionType. Each later pass overrides
     * the earlier ones, so the permission rules always win.
     */
    private fun showSimDetailBottomSheet(simDetailsModel: SimDetailsModel?, showType: Int) {

        val closeButton = findViewById<ImageView>(R.id.close_iv)
        val iccidTV = findViewById<TextViewCustom>(R.id.iccid_tv)
        val imsiTv = findViewById<TextViewCustom>(R.id.imsi_tv)
        val lagId = findViewById<TextViewCustom>(R.id.ip_tv)
        val esn = findViewById<TextViewCustom>(R.id.msisdn_tv)
        val simTypeTv = findViewById<TextViewCustom>(R.id.sim_type_tv)
        val simCustomer = findViewById<TextViewCustom>(R.id.customer_tv)
        val planTv = findViewById<TextViewCustom>(R.id.plan_tv)
        val apnTv = findViewById<TextViewCustom>(R.id.apn_tv)
        val statusIv = findViewById<ImageView>(R.id.status_iv)
        val statusTv = findViewById<TextViewCustom>(R.id.status_tv_custom)
        val onlineStatusTvIv = findViewById<ImageView>(R.id.online_status_iv)
        val onlineStatusTv = findViewById<TextViewCustom>(R.id.online_status_tv_custom)
        val onlineStatusIvLoading = findViewById<LottieAnimationView>(R.id.online_status_loading_lottie)
        val onlineStatusRefreshIv  = findViewById<ImageView>(R.id.refresh_online_status_iv)
        val onlineStatusVerticalDummyView  = findViewById<View>(R.id.vertical_dummy_line_view)
        val activateRel = findViewById<RelativeLayout>(R.id.activate_rel)
        val suspendRel = findViewById<RelativeLayout>(R.id.suspend_rel)
        val resetRel = findViewById<RelativeLayout>(R.id.reset_rel)
        val editIV = findViewById<ImageView>(R.id.edit_plan_iv)
        var detailLoaderRel = findViewById<RelativeLayout>(R.id.full_loader_rel_sim_detail_popup)
        val requestTypeView = findViewById<TextViewCustom>(R.id.request_type_tv)
        val requestSubmitTimeView = findViewById<TextViewCustom>(R.id.request_submit_time_tv)
        val requestCompleteTimeView = findViewById<TextViewCustom>(R.id.request_complete_time_tv)
        val simDetailSheetLayout =
            layoutInflater.inflate(R.layout.sim_details_bottom_sheet, null)

        // The sheet cannot be cancelled by back or an outside tap, so it closes only through the
        // close button or a dismiss call in code, such as callSimDetailApi or
        // getSimdetailedResponseSuccess.
        bottomSheetDialog = this?.let { BottomSheetDialog(it, R.style.BottomSheetDialog) }!!
        bottomSheetDialog!!.setContentView(simDetailSheetLayout)
        bottomSheetDialog!!.setCanceledOnTouchOutside(false)
        bottomSheetDialog!!.setCancelable(false)
        val window: Window? = bottomSheetDialog?.getWindow()
        Objects.requireNonNull<Window?>(window)
        // Takes the behavior from the dialog's design_bottom_sheet view and makes it non-hideable
        // and fully expanded, so dragging cannot collapse the sheet out of view.
        val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from<View>(
            window!!.getDecorView().findViewById<View>(R.id.design_bottom_sheet)
        )
        behavior.isHideable = false
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback =
            object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {

                    when (newState) {
                        BottomSheetBehavior.STATE_COLLAPSED -> {
                        }

                        BottomSheetBehavior.STATE_DRAGGING -> {
                        }

                        BottomSheetBehavior.STATE_EXPANDED -> {
                        }

                        else -> {}
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            }
        behavior.setBottomSheetCallback(bottomSheetCallback)
        // Clearing the field on dismiss is what lets the ping callbacks and the next sheet tell
        // that this sheet is gone.
        bottomSheetDialog?.setOnDismissListener(DialogInterface.OnDismissListener { dialogInterface: DialogInterface? ->
            bottomSheetDialog =
                null
        })
        bottomSheetDialog?.show()
        val closeBtn = simDetailSheetLayout.findViewById<ImageView>(R.id.close_iv)
        val iccidValue = simDetailSheetLayout.findViewById<TextViewCustom>(R.id.iccid_tv)
        val ipValue = simDetailSheetLayout.findViewById<TextViewCustom>(R.id.ip_tv)
        val esnTv = simDetailSheetLayout.findViewById<TextViewCustom>(R.id.imsi_tv)
        val msisdnValue = simDetailSheetLayout.findViewById<TextViewCustom>(R.id.msisdn_tv)
        val simType = simDetailSheetLayout.findViewById<TextViewCustom>(R.id.sim_type_tv)
        val customerValue = simDetailSheetLayout.findViewById<TextViewCustom>(R.id.customer_tv)
        val planValue = simDetailSheetLayout.findViewById<TextViewCustom>(R.id.plan_tv)
        val apnValue = simDetailSheetLayout.findViewById<TextViewCustom>(R.id.apn_tv)
        val statusIcon = simDetailSheetLayout.findViewById<ImageView>(R.id.status_iv)
        val statusTvCustom =
            simDetailSheetLayout.findViewById<TextViewCustom>(R.id.status_tv_custom)
        val onlineStatusIv = simDetailSheetLayout.findViewById<ImageView>(R.id.online_status_iv)
        val onlineStatusTvCustom =
            simDetailSheetLayout.findViewById<TextViewCustom>(R.id.online_status_tv_custom)
        val onlineStatusRefresIv =
            simDetailSheetLayout.findViewById<ImageView>(R.id.refresh_online_status_iv)
        val onlineStatusIvLoader =
            simDetailSheetLayout.findViewById<LottieAnimationView>(R.id.online_status_loading_lottie)
        val onlineStatusVerDummyView =
            simDetailSheetLayout.findViewById<View>(R.id.vertical_dummy_line_view)
        val activateRl = simDetailSheetLayout.findViewById<RelativeLayout>(R.id.activate_rel)
        val suspendRl = simDetailSheetLayout.findViewById<RelativeLayout>(R.id.suspend_rel)
        val resetRl = simDetailSheetLayout.findViewById<RelativeLayout>(R.id.reset_rel)
        val editPlanIv = simDetailSheetLayout.findViewById<ImageView>(R.id.edit_plan_iv)
        detailLoaderRel =
            simDetailSheetLayout.findViewById<RelativeLayout>(R.id.full_loader_rel_sim_detail_popup)
        val requestTypeTv = simDetailSheetLayout.findViewById<TextViewCustom>(R.id.request_type_tv)
        val requestSubmitTimeTv =
            simDetailSheetLayout.findViewById<TextViewCustom>(R.id.request_submit_time_tv)
        val requestCompleteTimeTv =
            simDetailSheetLayout.findViewById<TextViewCustom>(R.id.request_complete_time_tv)

        // Closing stops the two-minute re-fetch cycle: the delayed task posted earlier still
        // fires, but it checks checkApiBoolean and does nothing.
        closeBtn.setOnClickListener {
            checkApiBoolean = false
            Log.e("CALL API:", "callSimDetailApi: close button ${checkApiBoolean}")
            bottomSheetDialog?.dismiss()
        }

        suspendRl.setOnClickListener {
            detailLoaderRel?.visibility = View.VISIBLE
            Handler().postDelayed(
                {
                    detailLoaderRel?.visibility = View.GONE
                },
                7000
            )
        }

        // Receives ping results for this SIM's IP and updates only this sheet's own online-status
        // views.
        val pingListener = object : PingManager.PingListener {
            override fun onPingSuccess(
                status: String?,
                pinngId: String?,
                index: Int
            ) {
                // A result is applied only while some sheet is showing and the ping id equals this
                // SIM's IP, so a late reply for another SIM leaves these views alone.
                bottomSheetDialog?.let {
                    if (simDetailsModel != null && simDetailsModel.simIpAddress == pinngId) {

                        onlineStatusVerDummyView?.visibility = View.VISIBLE
                        onlineStatusIv?.visibility = View.VISIBLE
                        onlineStatusTvCustom?.visibility = View.VISIBLE
                        onlineStatusRefresIv?.visibility = View.VISIBLE
                        onlineStatusIvLoader?.visibility = View.GONE
                        onlineStatusIvLoader?.pauseAnimation()

                        // Maps the status string to a label, colour and icon: "OK" is shown as
                        // online, while "Unreachable" and "NOT_FOUND" use the suspended colour
                        // with their own labels. Any other string leaves the row visible with
                        // whatever text it had.
                        when (status) {
                            "Unreachable" -> {
                                onlineStatusTvCustom?.setTextColor(resources.getColor(R.color.sim_suspended_text))
                                onlineStatusTvCustom?.text = getString(R.string.app_ping_status_offline)
                                onlineStatusIv?.setImageResource(R.drawable.suspend_sim)
                            }
                            "NOT_FOUND" -> {
                                onlineStatusTvCustom?.setTextColor(resources.getColor(R.color.sim_suspended_text))
                                onlineStatusTvCustom?.text = getString(R.string.app_ping_status_not_found)
                                onlineStatusIv?.setImageResource(R.drawable.suspend_sim)
                            }
                            "OK" -> {
                                onlineStatusTvCustom?.setTextColor(resources.getColor(R.color.sim_active_text))
                                onlineStatusTvCustom?.text = getString(R.string.app_ping_status_online)
                                onlineStatusIv?.setImageResource(R.drawable.active_sim)
                            }

                        }
                    }
                }
            }

            // On a failed ping, the status icon and text are hidden and only the refresh icon is
            // left visible, so the user can try again.
            override fun onPingError(error: String?, pingId: String?, index: Int) {
                Toast.makeText(
                    this@SimTestActivity,
                    getString(R.string.app_ping_api_failure),
                    Toast.LENGTH_SHORT
                ).show()

                onlineStatusVerDummyView?.visibility = View.VISIBLE
                onlineStatusIv?.visibility = View.GONE
                onlineStatusTvCustom?.visibility = View.GONE
                onlineStatusRefresIv?.visibility = View.VISIBLE
                onlineStatusIvLoader?.visibility = View.GONE
                onlineStatusIvLoader?.pauseAnimation()

            }

        }

        // Each shown field falls back to "--" when its model string is empty. A null model leaves
        // the layout defaults and skips the status, ping and refresh wiring.
        if (simDetailsModel != null) {

            if (simDetailsModel.iccid.isNotEmpty()) {
                iccidValue?.text = simDetailsModel.iccid
            } else {
                iccidValue?.text = "--"
            }

            if (simDetailsModel.simIpAddress.isNotEmpty()) {
                ipValue?.text = simDetailsModel.simIpAddress
            } else {
                ipValue?.text = "--"
            }

            if (simDetailsModel.esn.isNotEmpty()) {
                esnTv?.text = simDetailsModel.esn
            } else {
                esnTv?.text = "--"
            }

            if (simDetailsModel.msisdn.isNotEmpty()) {
                msisdnValue?.text = simDetailsModel.msisdn
            } else {
                msisdnValue?.text = "--"
            }

            if (simDetailsModel.simType.isNotEmpty()) {
                simType?.text = simDetailsModel.simType
            } else {
                simType?.text = "--"
            }

            if (simDetailsModel.customer.isNotEmpty()) {
                customerValue?.text = simDetailsModel.customer
            } else {
                customerValue?.text = "--"
            }

            if (simDetailsModel.consumerPlan.isNotEmpty()) {
                planValue?.text = simDetailsModel.consumerPlan
            } else {
                planValue?.text = "--"
            }

            if (simDetailsModel.apn.isNotEmpty()) {
                apnValue?.text = simDetailsModel.apn
            } else {
                apnValue?.text = "--"
            }
            // The first pass sets buttons by status. ACTIVE offers suspend and reset. SUSPENDED
            // and INVENTORY offer only activate. Any other status, including "", leaves the
            // layout's default visibility.
            when (simDetailsModel.status) {
                ACTIVE -> {
                    statusTvCustom?.setTextColor(resources.getColor(R.color.sim_active_text))
                    statusTvCustom?.text = getString(R.string.app_sim_active)
                    statusIcon.setImageResource(R.drawable.active_sim)

                    // An ACTIVE SIM with an IP is pinged as soon as the sheet opens; the loader
                    // loops until onPingSuccess or onPingError stops it. Without an IP, the whole
                    // online-status row is hidden.
                    if (simDetailsModel.simIpAddress.isNotEmpty()) {
                        onlineStatusVerDummyView?.visibility = View.VISIBLE
                        onlineStatusIvLoader?.visibility = View.VISIBLE
                        onlineStatusIv?.visibility = View.GONE
                        onlineStatusTvCustom?.visibility = View.GONE
                        onlineStatusIvLoader?.playAnimation()
                        onlineStatusIvLoader?.loop(true)
                        PingManager().pingCharger(
                            this,
                            hashMapOf("ipAddress" to simDetailsModel.simIpAddress),
                            pingListener,
                            simDetailsModel.simIpAddress,
                            300
                        )
                    } else {
                        onlineStatusVerDummyView?.visibility = View.GONE
                        onlineStatusIv?.visibility = View.GONE
                        onlineStatusTvCustom?.visibility = View.GONE
                        onlineStatusRefresIv?.visibility = View.GONE
                        onlineStatusIvLoader?.visibility = View.GONE
                    }

                    suspendRl.visibility = View.VISIBLE
                    resetRl.visibility = View.VISIBLE
                    activateRl.visibility = View.GONE

                }

                // A suspended SIM is not pinged, and its online-status row stays hidden.
                SUSPENDED -> {
                    statusTvCustom?.setTextColor(resources.getColor(R.color.sim_suspended_text))
                    statusTvCustom?.text = getString(R.string.app_sim_suspended)
                    statusIcon.setImageResource(R.drawable.suspend_sim)

                    onlineStatusVerDummyView?.visibility = View.GONE
                    onlineStatusIv?.visibility = View.GONE
                    onlineStatusTvCustom?.visibility = View.GONE
                    onlineStatusRefresIv?.visibility = View.GONE
                    onlineStatusIvLoader?.visibility = View.GONE

                    suspendRl.visibility = View.GONE
                    resetRl.visibility = View.GONE
                    activateRl.visibility = View.VISIBLE
                }

                // Inventory SIMs are handled like suspended ones here. Later, the activate button
                // opens plan selection instead of activating directly.
                INVENTORY -> {
                    statusTvCustom?.setTextColor(resources.getColor(R.color.sim_inventory_text))
                    statusTvCustom?.text = getString(R.string.app_sim_inventory)
                    statusIcon.setImageResource(R.drawable.inventory_sim)

                    onlineStatusVerDummyView?.visibility = View.GONE
                    onlineStatusIv?.visibility = View.GONE
                    onlineStatusTvCustom?.visibility = View.GONE
                    onlineStatusRefresIv?.visibility = View.GONE
                    onlineStatusIvLoader?.visibility = View.GONE

                    suspendRl.visibility = View.GONE
                    resetRl.visibility = View.GONE
                    activateRl.visibility = View.VISIBLE
                }

            }

            // Manual re-ping, repeating the loader and ping call above. It does nothing when the
            // SIM has no IP and toasts when offline.
            onlineStatusRefresIv?.setOnClickListener {

                if (simDetailsModel.getSimIpAddress().isNotEmpty()) {

                    if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {

                        onlineStatusVerDummyView?.visibility = View.VISIBLE
                        onlineStatusIvLoader?.visibility = View.VISIBLE
                        onlineStatusIv?.visibility = View.GONE
                        onlineStatusTvCustom?.visibility = View.GONE
                        onlineStatusRefresIv?.visibility = View.GONE
                        onlineStatusIvLoader?.playAnimation()
                        onlineStatusIvLoader?.loop(true)
                        PingManager().pingCharger(
                            this,
                            hashMapOf("ipAddress" to simDetailsModel.simIpAddress),
                            pingListener,
                            simDetailsModel.simIpAddress,
                            300
                        )
                    } else {
                        Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }


        // The second pass. A list entry hides the request rows and sets the buttons by status
        // again: only ACTIVE offers suspend and reset. A request entry shows its type and times.
        when (showType) {
            1 -> {
                requestTypeTv?.visibility = View.GONE
                requestSubmitTimeTv?.visibility = View.GONE
                requestCompleteTimeTv?.visibility = View.GONE
                if (simDetailsModel != null) {
                    if (simDetailsModel.getStatus() == ACTIVE) {
                        suspendRl.visibility = View.VISIBLE
                        resetRl.visibility = View.VISIBLE
                        activateRl.visibility = View.GONE
                    } else {
                        suspendRl.visibility = View.GONE
                        resetRl.visibility = View.GONE
                        activateRl.visibility = View.VISIBLE
                    }
                }
            }

            2 -> {
                requestTypeTv?.visibility = View.VISIBLE
                requestSubmitTimeTv?.visibility = View.VISIBLE
                requestCompleteTimeTv?.visibility = View.VISIBLE
                if (simDetailsModel != null) {
                    // Both INVENTORY and ACTIVE request types are labelled as activation requests;
                    // any other type keeps the layout's text.
                    when (simDetailsModel.getRequestType()) {
                        SUSPENDED -> {
                            requestTypeTv?.text = getString(R.string.app_suspend_request)
                        }
                        INVENTORY -> {
                            requestTypeTv?.text = getString(R.string.app_activate_request)
                        }
                        ACTIVE -> {
                            requestTypeTv?.text = getString(R.string.app_activate_request)
                        }
                    }
                    // A start time of 0 means none was recorded, so the submitted-at line keeps
                    // its layout text instead of showing a converted 0.
                    if (simDetailsModel.getRequestStartTime() != 0L) {
                        requestSubmitTimeTv?.text = getString(R.string.app_request_submitted_at) + " " + Methods.get12HrTime(
                            simDetailsModel.getRequestStartTime()
                        )
                    }

                    // A complete time of 0 means the request is still pending, so every action
                    // button is hidden until a later refresh stamps a completion time.
                    if (simDetailsModel.getRequestCompleteTime() == 0L) {
                        activateRl.visibility = View.GONE
                        suspendRl.visibility = View.GONE
                        resetRl.visibility = View.GONE
                        requestCompleteTimeTv?.visibility = View.GONE
                    } else {
                        requestCompleteTimeTv?.text =
                            getString(R.string.app_successfully_completed_at) + " " + Methods.get12HrTime(
                                simDetailsModel.getRequestCompleteTime()
                            )
                        requestCompleteTimeTv?.visibility = View.VISIBLE
                    }
                }
            }
        }


        // Plan editing opens the plan picker with an ActivatePlanClickListener that is given this
        // sheet's loader, the model and the plan field.
        editPlanIv.setOnClickListener {
            simDetailsModel?.let { simDetailsModel ->
                showConsumerPlanBottomsheet(ActivatePlanClickListener(detailLoaderRel, this, simDetailsModel, planValue, simDetailsModel))
            }
        }

        // Activation is offline-guarded. An INVENTORY SIM must first pick a plan, which passes
        // through InitialActivationClickListener. Any other status calls activateSim straight away
        // with the msisdn and shows the sheet's loader.
        activateRl.setOnClickListener {
            if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
                simDetailsModel?.let { simDetailsModel ->
                    if (simDetailsModel.status == INVENTORY) {
                        showConsumerPlanBottomsheet(InitialActivationClickListener(detailLoaderRel, this, simDetailsModel, simDetailsModel))
                    } else {
                        detailLoaderRel?.visibility = View.VISIBLE
                        SimTestManager().activateSim(
                            this@SimTestActivity,
                            simDetailsModel.msisdn,
                            ActivateSimDetailListener(detailLoaderRel, this@SimTestActivity, simDetailsModel, simDetailsModel), 400
                        )

                    }
                }
            } else {
                Toast.makeText(
                    this@SimTestActivity,
                    R.string.no_internet,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Suspension shows the sheet's loader and sends the msisdn to suspendSim. This listener
        // replaces the one set earlier on the same view.
        suspendRl.setOnClickListener {
            if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
                simDetailsModel?.let { simDetailsModel ->
                    detailLoaderRel?.visibility = View.VISIBLE
                    SimTestManager().suspendSim(
                        this@SimTestActivity,
                        simDetailsModel.msisdn,
                        SuspendSimDetailListener(detailLoaderRel, this@SimTestActivity, simDetailsModel, simDetailsModel),
                        500
                    )
                }
            } else {
                Toast.makeText(
                    this@SimTestActivity,
                    R.string.no_internet,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Reset works like suspend but passes only the loader and the activity to its listener,
        // not the model.
        resetRl.setOnClickListener {
            if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
                simDetailsModel?.let { simDetailsModel ->
                    detailLoaderRel?.visibility = View.VISIBLE
                    SimTestManager().resetSim(
                        this@SimTestActivity,
                        simDetailsModel.msisdn,
                        ResetSimDetailListener(detailLoaderRel, this@SimTestActivity),
                        500
                    )
                }
            } else {
                Toast.makeText(
                    this@SimTestActivity,
                    R.string.no_internet,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }


        // The last pass applies permissions. "Create" and "View" hide every action, including plan
        // editing. "Edit" hides only reset, plus activate for INVENTORY SIMs. Any other value
        // changes nothing.
        when (permissionType) {
            "Create" -> {
                suspendRl.visibility = View.GONE
                resetRl.visibility = View.GONE
                editPlanIv.visibility = View.GONE
                activateRl.visibility = View.GONE
            }

            "View" -> {
                suspendRl.visibility = View.GONE
                resetRl.visibility = View.GONE
                editPlanIv.visibility = View.GONE
                activateRl.visibility = View.GONE
            }

            "Edit" -> {
                resetRl.visibility = View.GONE
                simDetailsModel?.let {
                    if (it.status == INVENTORY) {
                        activateRl.visibility = View.GONE
                    }
                }
            }
        }

        // While the list-tap flag is set, every sheet shown here posts one more re-fetch two
        // minutes later. The re-fetch reopens the sheet through getSimdetailedResponseSuccess, so
        // the cycle repeats until the close button clears the flag.
        if (checkApiBoolean) {
            Log.e("CALL API:", "callSimDetailApi: calling ${checkApiBoolean}")
            checkAndStartTimerGetDetailsSim()
        }
    }

    /**
     * Shows a non-cancellable plan picker. Each of the three options passes its fixed plan name to
     * the given listener and then dismisses; only the close icon dismisses without a choice.
     */
    private fun showConsumerPlanBottomsheet(onConsumerPlanChangeListener: OnConsumerPlanChangeListener) {
        val consumerPlanSelectionLayout =  layoutInflater.inflate(R.layout.plan_selection_bottom_sheet, null)
        val consumerBottomSheetDialog = this.let {
            BottomSheetDialog(
                it,
                R.style.BottomSheetDialog
            )
        }
        consumerBottomSheetDialog.setContentView(consumerPlanSelectionLayout)
        consumerBottomSheetDialog.setCanceledOnTouchOutside(false)
        consumerBottomSheetDialog.setCancelable(false)
        val consumerSheetPopUpWindow: Window? = consumerBottomSheetDialog.getWindow()
        Objects.requireNonNull<Window?>(consumerSheetPopUpWindow)
        val consumerBottomSheetPopUpBehavior: BottomSheetBehavior<*> = BottomSheetBehavior.from<View>(
            consumerSheetPopUpWindow!!.decorView.findViewById<View>(R.id.design_bottom_sheet)
        )
        // Like the detail sheet, this one is kept expanded and cannot be hidden by dragging.
        consumerBottomSheetPopUpBehavior.isHideable = false
        consumerBottomSheetPopUpBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        consumerBottomSheetPopUpBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                    }
                    BottomSheetBehavior.STATE_DRAGGING -> {
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                    }
                    else -> {}
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        val consumerPlanSelectionClose = consumerPlanSelectionLayout.findViewById<ImageView>(R.id.close_iv_plan_selection)
        val plan50Rel = consumerPlanSelectionLayout.findViewById<RelativeLayout>(R.id.plan_50_rel)
        val plan100Rel = consumerPlanSelectionLayout.findViewById<RelativeLayout>(R.id.plan_100_rel)
        val plan200Rel = consumerPlanSelectionLayout.findViewById<RelativeLayout>(R.id.plan_200_rel)


        consumerPlanSelectionClose.setOnClickListener {
            consumerBottomSheetDialog.dismiss()
        }

        plan50Rel.setOnClickListener {
            onConsumerPlanChangeListener.onConsumerPlanClicked(QUANETRO_PLAN_50_MB)
            consumerBottomSheetDialog.dismiss()
        }
        plan100Rel.setOnClickListener {
            onConsumerPlanChangeListener.onConsumerPlanClicked(QUANETRO_PLAN_100_MB)
            consumerBottomSheetDialog.dismiss()
        }

        plan200Rel.setOnClickListener {
            onConsumerPlanChangeListener.onConsumerPlanClicked(QUANETRO_PLAN_200_MB)
            consumerBottomSheetDialog.dismiss()
        }

        consumerBottomSheetDialog.show()
    }

    /**
     * Records a request for one SIM. A background coroutine inserts or updates its database row,
     * while requestList is updated in place: a new msisdn is appended, and an existing one gets
     * the new times, type and call status. The request adapter, the counter and the group
     * visibility are then refreshed on the caller's thread.
     */
    internal fun saveAndUpdateRequest(simDetailsModel: SimDetailsModel) {
        defaultScope.launch {
            updateDb(simDetailsModel, true)
        }
        // Requests are keyed by msisdn, so a second request for the same SIM replaces the first
        // entry's fields instead of adding a row.
        var newSimDetailsModel = requestList.filter { it.msisdn == simDetailsModel.msisdn }
        if (newSimDetailsModel.isEmpty()) {
            requestList.add(simDetailsModel)
        } else {
            newSimDetailsModel[0]?.let { existingSim ->
                existingSim.requestCompleteTime = simDetailsModel.getRequestCompleteTime()
                existingSim.apiCallStatus = simDetailsModel.apiCallStatus
                existingSim.requestStartTime = simDetailsModel.getRequestStartTime()
                existingSim.requestType = simDetailsModel.getRequestType()
            }
        }
        requestListAdapter.updateList(requestList)
        findViewById<TextViewCustom>(R.id.request_counter_tv).text =
            getCountString(requestList.size)
        if (findViewById<Group>(R.id.request_group).visibility == View.GONE) {
            findViewById<Group>(R.id.request_group).visibility = View.VISIBLE
        }
    }

    /**
     * Re-fetches details for phoneNumSim while the list-tap flag is set. It dismisses the open
     * sheet first, and the success callback opens a new one.
     */
    private fun callSimDetailApi() {
     if (checkApiBoolean) {
            findViewById<RelativeLayout>(R.id.full_loader_rel).visibility = View.VISIBLE
            Log.e("simtestapicall", "callSimDetailApi: called")
            bottomSheetDialog?.dismiss()
            SimTestManager().getSimDetailsNew( phoneNumSim, this, this)
        }
    }

    private fun checkAndStartTimer() {
        if (timer == null) {
            timer = Timer()
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    uiScope.launch {
                    }
                }
            }, 0, 90000)
        }
    }

    /**
     * Posts a single delayed re-fetch; 120000 ms is two minutes. The flag is checked again when it
     * fires, so closing the sheet in the meantime cancels its effect.
     */
    private fun checkAndStartTimerGetDetailsSim() {
        Handler().postDelayed({
            if (checkApiBoolean) {
                Log.e("CALL API:", "callSimDetailApi: calling 2 ${checkApiBoolean}")
                callSimDetailApi()
            }
        }, 120000) // 2 min
    }

    private fun checkInternetAllTime() {
        if (timer == null) {
            timer = Timer()
            timer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    uiScope.launch {
                        if (Network.isNetworkEnabled(this@SimTestActivity) && Network.isNetworkAvailable(this@SimTestActivity)) {
                            findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.GONE
                        } else {
                            findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.VISIBLE
                        }
                    }
                }
            }, 0, 1000)
        }
    }

    /**
     * Restores saved requests on start. It loads unexpired rows, shows the request group, marks
     * each request as refreshing and asks the server for each one's current state. With no saved
     * rows, the group is hidden and the counter cleared.
     */
    private suspend fun getFromDbAndUpdate() {

        // getFromDb does the query and the expiry deletes on the Default dispatcher; execution
        // returns to the main scope here before any view is touched.
        val newList = getFromDb()

        if (!newList.isNullOrEmpty()) {
            if (requestList.isEmpty().not()) {
                val newReqListIccids = newList.map { it.msisdn }
                requestList.removeAll { newReqListIccids.contains(it.msisdn) }
            } else
                requestList = newList.toMutableList()
            if (requestList.isNotEmpty()) {
                findViewById<Group>(R.id.request_group).visibility = View.VISIBLE
                findViewById<TextViewCustom>(R.id.request_counter_tv).text =
                    getCountString(newList.size)
                // One getSimDetail call per request; each reply updates its own entry through
                // onGetSimDetailSuccess or onGetSimDetailError.
                requestList.forEach {
                    it.apiCallStatus = API_CALL_STATUS_REFRESHING
                    SimTestManager().getSimDetail(this@SimTestActivity, it.msisdn, this, 500)
                }
            } else {
                requestListAdapter.updateList(ArrayList())
                findViewById<Group>(R.id.request_group).visibility = View.GONE
                findViewById<TextViewCustom>(R.id.request_counter_tv).text = ""
            }
            requestListAdapter.updateList(requestList)
        } else {
            requestListAdapter.updateList(ArrayList())
            findViewById<Group>(R.id.request_group).visibility = View.GONE
            findViewById<TextViewCustom>(R.id.request_counter_tv).text = ""
        }
    }

    // Requests older than 30 minutes are deleted from the db
    private fun checkForExpiry(simModel: SimDetailsModel?): Boolean {
        var isExpired = false
        simModel?.let {
            // 1_800_000 ms is 30 minutes; a request started 31 minutes ago gives 1,860,000, which
            // is over the limit, so the row is removed from the database.
            if ((System.currentTimeMillis() - it.getRequestStartTime()) > 1_800_000L){
                isExpired = true
            }
            if (isExpired) {
                Log.e("sim manager", "sim request expired  ${it.iccid}")
                it.delete()
            }
        }
        return isExpired
    }

    /**
     * Because checkForExpiry deletes as it tests, filtering this list also removes expired rows
     * from the table as a side effect.
     */
    private suspend fun getFromDb(): List<SimDetailsModel> {
        return withContext(Dispatchers.Default) {
            val listFromDb = SugarRecord.listAll(SimDetailsModel::class.java)
            val newList = listFromDb.toList()
                .filter { checkForExpiry(it).not() }

            Log.e("sim module", "returning list")
            newList
        }
    }

    /**
     * Upserts one request by msisdn. With isAddNew false, a SIM with no row is ignored, so
     * refreshes never create rows. A match gets its status, times and type copied across and is
     * saved again; only the first match is changed when several share an msisdn.
     */
    private suspend fun updateDb(simModel: SimDetailsModel, isAddNew: Boolean) {
        val list = Select.from(SimDetailsModel::class.java).where("msisdn = ?", arrayOf(simModel.msisdn)).list()
        if (list.isNullOrEmpty()) {
            if (isAddNew) {
                simModel.save()
            }
        } else {
            val newSimModel = list[0]
            newSimModel?.let {
                it.status = simModel.status
                it.requestCompleteTime = simModel.getRequestCompleteTime()
                it.requestStartTime = simModel.getRequestStartTime()
                it.requestType = simModel.getRequestType()
                it.save()
            }
        }
    }

    override fun onGetAllSimDetailSuccess(simList: ArrayList<SimDetailsModel>, index: Int) {
        findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).visibility =
            View.GONE
        findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).pauseAnimation()
        findViewById<ImageView>(R.id.sim_list_refresh_iv).visibility = View.VISIBLE
        if (simList.isNotEmpty()) {
            this.simList = simList
            findViewById<EditTextNormal>(R.id.sim_search_et).visibility = View.VISIBLE
            findViewById<TextViewCustom>(R.id.sim_list_count_tv).text =
                getCountString(simList.size)
            simListAdapter.updateList(this.simList)
        }
    }

    override fun onGetAllSimDetailsError(error: String, index: Int) {
        findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).visibility =
            View.GONE
        findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).pauseAnimation()
        Toast.makeText(this, "${getString(R.string.pro_something_wrong)} $error", Toast.LENGTH_SHORT).show()
        findViewById<ImageView>(R.id.sim_list_refresh_iv).visibility = View.VISIBLE
    }

    /**
     * Applies a refreshed server state to the matching tracked request. Replies for SIMs not in
     * requestList are ignored.
     */
    override fun onGetSimDetailSuccess(simDetailsModel: SimDetailsModel, index: Int) {
        Log.e("sim manager", "get sim success  id  ${simDetailsModel.msisdn}")
       if (requestList.isNotEmpty()) {

            // A pending request counts as done once the server status equals the requested type.
            // For example, type "SUSPENDED" with completeTime 0, and status "SUSPENDED" from the
            // server, stamps the current time as the completion time.
            requestList.firstOrNull { it.msisdn == simDetailsModel.msisdn }?.let { it ->
                if (it.getRequestCompleteTime() == 0L && it.getRequestType() == simDetailsModel.status) {
                    it.setRequestCompleteTime(System.currentTimeMillis())
                }
                it.status = simDetailsModel.status
                it.apiCallStatus = API_CALL_STATUS_SUCCESS
                // The status also goes to the older simList, to the database without inserting,
                // and to the request row.
                uiScope.launch {
                    updateSimList(it)
                }
                defaultScope.launch {
                    updateDb(it, false)
                }
                requestListAdapter.updateSingle(it)
            }
        }

    }
    /**
     * A non-empty error is shown to the user, and the matching request row is switched to the
     * error state so it can be refreshed by hand.
     */
    override fun onGetSimDetailError(error: String, simId: String, index: Int) {
        if(error.isNotEmpty()){
            Toast.makeText(this, "${getString(R.string.pro_something_wrong)} $error", Toast.LENGTH_SHORT).show()
        }
        Log.e("sim manager", "get sim error  id  $simId")
        if (requestList.isNotEmpty()) {
            requestList.firstOrNull { it.msisdn == simId }?.let { it ->
                it.apiCallStatus = API_CALL_STATUS_ERROR
                requestListAdapter.updateSingle(it)
            }
        }
    }
    /**
     * Prefers the tracked request for the same msisdn, so a SIM with a pending request opens with
     * request details (type 2); otherwise it opens as a plain entry (type 1).
     */
    override fun onSimItemClick(simDetailsModel: SimDetailsModel) {
        simDetailsModel?.let {
            if (requestList.isNotEmpty()) {
                requestList.firstOrNull { request -> request.msisdn == it.msisdn }
                    ?.let { reqLis ->
                        showSimDetailBottomSheet(reqLis, 2)
                    } ?: showSimDetailBottomSheet(simDetailsModel,1)
            } else {
                showSimDetailBottomSheet(simDetailsModel,1)
            }
        }
    }


    /**
     * Changes the status of the first simList entry with the same msisdn and does nothing when
     * none matches.
     */
    private fun updateSimList(simDetailsModel: SimDetailsModel) {

        simList.filter { sim ->
            sim.msisdn == simDetailsModel.msisdn
        }.getOrNull(0)?.status = simDetailsModel.status

    }

    /**
     * Request rows always open the sheet in request mode.
     */
    override fun onRequestListClick(simDetailsModel: SimDetailsModel) {
        showSimDetailBottomSheet(simDetailsModel, 2)
    }

    /**
     * Sends one detail request for this msisdn. The activity is the listener, so the reply goes
     * through the same callbacks as the startup refresh.
     */
    override fun onRefreshClick(simDetailsModel: SimDetailsModel) {

        simDetailsModel?.let {
            SimTestManager().getSimDetail(this@SimTestActivity, it.msisdn, this@SimTestActivity, 500)
        }
    }

    /**
     * Handles a successful page. It replaces listSim with the full list from the response and
     * shows totalCount, not the loaded size, in the count label. It then installs a scroll
     * listener that asks for the next page with the same search filter when the user reaches the
     * last row.
     */
    override fun onGetSimDetailSuccessNew(simList: MutableList<Sim>, listSize: Int,totalCount:Int) {
        try {
            findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progressBars).visibility = View.GONE
            findViewById<ScrollView>(R.id.svsimList).visibility = View.VISIBLE
            // The adapter and the scroll checks use this copy; the list passed in is not kept.
            listSim = simList.toMutableList()

            findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).visibility =
                View.GONE
            findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).pauseAnimation()
            findViewById<ImageView>(R.id.sim_list_refresh_iv).visibility = View.GONE
            findViewById<EditTextNormal>(R.id.sim_search_et).visibility = View.VISIBLE
            findViewById<TextViewCustom>(R.id.sim_list_count_tv).text =
                getCountString(totalCount)
            simListNewAdapter?.updateList(listSim)

            if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {

                var searchIp = ""
                var searchIccid = ""
                // Search terms are rebuilt from the search box so that later pages keep the same
                // filter. A term containing "." is sent as an IP address; any other term of 5 or
                // more characters is sent as an ICCID. With a shorter box, both stay empty and the
                // full list is paged.
                if (findViewById<EditTextNormal>(R.id.sim_search_et).text != null && findViewById<EditTextNormal>(
                        R.id.sim_search_et
                    ).text.toString().length >= 5 && findViewById<EditTextNormal>(R.id.sim_search_et)
                        .text.toString().contains(".")
                ) {
                    searchIp = findViewById<EditTextNormal>(R.id.sim_search_et).text.toString()
                    searchIccid = ""
                } else if (findViewById<EditTextNormal>(R.id.sim_search_et).text != null && findViewById<EditTextNormal>(
                        R.id.sim_search_et
                    ).text.toString().length >= 5 && !findViewById<EditTextNormal>(R.id.sim_search_et)
                        .text.toString().contains(".")
                ) {
                    searchIccid = findViewById<EditTextNormal>(R.id.sim_search_et).text.toString()
                    searchIp = ""
                }
                findViewById<RecyclerView>(R.id.sim_list_recyclerview).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.GONE

                // Earlier scroll listeners are removed and a new one is added on every successful
                // page response, so only the latest filter and totalCount apply. Clearing
                // hasReachedBottom here re-arms paging for the next bottom reach.
                hasReachedBottom = false
                findViewById<RecyclerView>(R.id.sim_list_recyclerview).clearOnScrollListeners()
                // Only this listener is active; its captured searchIccid, searchIp and totalCount
                // belong to the latest successful page.
                findViewById<RecyclerView>(R.id.sim_list_recyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        // Scrolling down also hides the keyboard.
                        if (dy > 0) {
                            this@SimTestActivity.hideKeyboard(this@SimTestActivity)
                        }
                        // A visible progress bar means a page request is already out, so no second
                        // one is sent.
                        if (findViewById<ProgressBar>(R.id.progressBars).visibility == View.GONE) {
                            // isLastItemDisplaying runs first and advances pageNumber whenever it
                            // returns true, before dy and hasReachedBottom are checked.
                            if (isLastItemDisplaying(recyclerView,listSim.size) && dy > 0 && !hasReachedBottom) {
                                // Stops once every row is loaded or the page cap is reached. For
                                // example, with 40 of 45 rows loaded and page 3, the next page is
                                // requested.
                                if (listSim.size < totalCount && pageNumber < 267) {
                                    Log.d("page number for sim :", pageNumber.toString())
                                    hasReachedBottom = true
                                    findViewById<ProgressBar>(R.id.progressBars).visibility =
                                        View.VISIBLE
                                    if (Network.isNetworkEnabled(this@SimTestActivity) && Network.isNetworkAvailable(
                                            this@SimTestActivity
                                        )
                                    ) {
                                        SimTestManager().newSimDataCall(
                                            this@SimTestActivity,
                                            this@SimTestActivity,
                                            SimPageNumber(pageNumber, searchIccid, searchIp),
                                            this@SimTestActivity.listSim
                                        )
                                    } else {
                                        Toast.makeText(
                                            this@SimTestActivity,
                                            getString(R.string.no_internet),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }

                        } else if (findViewById<ProgressBar>(R.id.progressBars).visibility == View.VISIBLE &&
                            dy > 0 && !Network.isNetworkEnabled(this@SimTestActivity) && !Network.isNetworkAvailable(
                                this@SimTestActivity
                            )
                        ) {
                            Toast.makeText(
                                this@SimTestActivity,
                                getString(R.string.no_internet),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
            } else {
                if (listSim.isEmpty()) {
                    findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.sim_list_recyclerview).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.GONE
                    findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility = View.GONE
                } else  {
                    Toast.makeText(
                        this,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

        }catch (e:Exception){
            Log.e(className, e.toString())
        }
    }

    /**
     * Handles a failed page. With nothing loaded, it shows the API-failure panel and a "(0)"
     * count. Otherwise it keeps the rows, rolls back the page advance, hides the spinner and shows
     * a toast.
     */
    override fun onGetSimDetailFailedNew(isFirstPageEmpty: Boolean) {
        try {
            if (listSim.size == 0) {
                findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.GONE
                findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility = View.GONE
                findViewById<TextViewCustom>(R.id.sim_list_count_tv).text = getCountString(0)
                findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.refresh_sim_list_lottie).pauseAnimation()
            } else  {
                // Undoes the increment made for the failed request. For example, if page 3 fails,
                // pageNumber goes back to 2, and the next bottom reach asks for 3 again.
                if (hasReachedBottom && pageNumber > 1) {
                    pageNumber -= 1
                }
                hasReachedBottom = false
                findViewById<ProgressBar>(R.id.progressBars).visibility = View.GONE
                findViewById<TextViewCustom>(R.id.sim_list_count_tv).text =
                    getCountString(listSim.size)
                Toast.makeText(
                    this,
                    getString(R.string.pro_something_wrong2),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }catch (e:Exception){
            Log.e(className, e.toString())
        }
    }

    /**
     * Acts only on an empty result. It clears the rows and shows the no-result view with a "(0)"
     * count, and it always hides the paging spinner.
     */
    override fun onGetListEmpty(mList: MutableList<Sim>) {
        findViewById<ProgressBar>(R.id.progressBars).visibility = View.GONE
        if (mList.isEmpty()) {
            findViewById<RecyclerView>(R.id.sim_list_recyclerview).visibility = View.GONE
            findViewById<TextViewCustom>(R.id.sim_list_count_tv).text =
                getCountString(0)
            listSim.clear()
            findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.GONE
        }
    }

    /**
     * Returns true only when the last fully visible row is the last row of both the adapter and
     * the given list, and at least 20 rows exist. When true, it also increments pageNumber,
     * staying below 267. An empty adapter returns false.
     */
    private fun isLastItemDisplaying(recyclerView: RecyclerView, listSize:Int): Boolean {
        if (recyclerView.adapter!!.itemCount != 0) {
            val lastVisibleItemPosition =
                (recyclerView.layoutManager as LinearLayoutManager?)!!.findLastCompletelyVisibleItemPosition()
            Log.d("last pos + list size:", lastVisibleItemPosition.toString()+","+listSize+","+pageNumber)
            // For example, with 20 rows and row index 19 fully visible, 19 equals 20 - 1 and is at
            // least 19, so the check passes and pageNumber goes from 1 to 2.
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.adapter!!
                    .itemCount - 1 && lastVisibleItemPosition == listSize - 1 && lastVisibleItemPosition >= 19) {
                if (pageNumber < 267) {
                    pageNumber += 1
                }
                return true

            }
        }
        return false
    }

    /**
     * Starts the detail flow for a tapped row. It records the phone number and sets the flag that
     * enables the two-minute re-fetch cycle, then asks for the SIM's details.
     */
    override fun onClickItemOfSimList(clickedItem: Sim) {
        try{
            this.hideKeyboard(this)
            checkApiBoolean = true
            phoneNumSim = clickedItem.phone
            // The detail loader stays visible until the success or failure callback hides it.
            if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
                findViewById<RelativeLayout>(R.id.full_loader_rel).visibility = View.VISIBLE
                SimTestManager().getSimDetailsNew(clickedItem.phone, this, this)
            }else{
                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }catch (e:Exception){
            Log.e(className,e.toString())
        }

    }

    /**
     * Turns the first SimDetail into a SimDetailsModel, using "" for each null field, and opens
     * the sheet. An empty list throws at get(0); the catch only logs it, after the loader is
     * already hidden.
     */
    override fun getSimdetailedResponseSuccess(simDetailsModel: List<SimDetail>) {
        try {


            findViewById<RelativeLayout>(R.id.full_loader_rel).visibility = View.GONE

            bottomSheetDialog?.dismiss()

            // Only the fields the sheet reads are filled; the request times stay at the model's
            // defaults.
            val simModel = SimDetailsModel()

            if (simDetailsModel.get(0).apn != null) {
                simModel.apn = simDetailsModel.get(0).apn.toString()
            } else {
                simModel.apn = ""
            }

            if (simDetailsModel.get(0).consumerPlan != null) {
                simModel.consumerPlan = simDetailsModel.get(0).consumerPlan.toString()
            } else {
                simModel.consumerPlan = ""
            }
            if (simDetailsModel.get(0).customer != null) {
                simModel.customer = simDetailsModel.get(0).customer.toString()
            } else {
                simModel.customer = ""
            }
            if (simDetailsModel.get(0).iccid != null) {
                simModel.iccid = simDetailsModel.get(0).iccid.toString()
            } else {
                simModel.iccid = ""
            }
            if (simDetailsModel.get(0).ipAddress != null) {
                simModel.simIpAddress = simDetailsModel.get(0).ipAddress.toString()
            } else {
                simModel.simIpAddress = ""
            }
            if (simDetailsModel.get(0).simType != null) {
                simModel.simType = simDetailsModel.get(0).simType.toString()
            } else {
                simModel.simType = ""
            }
            if (simDetailsModel.get(0).status != null) {
                simModel.status = simDetailsModel.get(0).status.toString()
            } else {
                simModel.status = ""
            }
            if (simDetailsModel.get(0).msisdn != null) {
                simModel.msisdn = simDetailsModel.get(0).msisdn.toString()
            } else {
                simModel.msisdn = ""
            }
            if (simDetailsModel.get(0).esn != null) {
                simModel.esn = simDetailsModel.get(0).esn.toString()
            } else {
                simModel.esn = ""
            }
            if (simDetailsModel.get(0).imsi != null) {
                simModel.imsi = simDetailsModel.get(0).imsi.toString()
            } else {
                simModel.imsi = ""
            }

            // As in onSimItemClick, a tracked request for the same msisdn wins over the freshly
            // built model.
            if (requestList.isNotEmpty()) {
                requestList.firstOrNull { it.msisdn == simDetailsModel.get(0).msisdn }?.let { reqLis ->
                    showSimDetailBottomSheet(reqLis, 2)
                } ?: showSimDetailBottomSheet(simModel, 1)
            } else {
                showSimDetailBottomSheet(simModel, 1)
            }
        } catch (e:Exception){
            Log.e(className,e.toString())
        }
    }

    /**
     * Hides the loader and shows a long toast; checkApiBoolean is left as it was.
     */
    override fun getSimdetailedResponsefailed() {
        try {
            findViewById<RelativeLayout>(R.id.full_loader_rel).visibility = View.GONE
            Toast.makeText(this, getString(R.string.pro_something_wrong), Toast.LENGTH_LONG).show()
        } catch (e:Exception){
            Log.e(className,e.toString())
        }
    }

    /**
     * On reconnect, the current search is re-run from page 1 when it has at least 5 characters;
     * otherwise the unfiltered list is reloaded from page 1.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        try {
            // On disconnect with nothing loaded, the no-connection panel replaces the list with a
            // "(0)" count; with rows loaded, only a toast is shown.
            if (!isConnected) {
                if (listSim.size == 0) {
                    findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.sim_list_recyclerview).visibility = View.GONE
                    findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.GONE
                    findViewById<TextViewCustom>(R.id.sim_list_count_tv).text = getCountString(0)
                } else {
                    Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            } else {
                findViewById<LinearLayout>(R.id.ll_no_conn).visibility = View.GONE
                findViewById<RecyclerView>(R.id.sim_list_recyclerview).visibility = View.VISIBLE
                findViewById<com.quanetro.procedures.utilities.TextViewNormal>(R.id.tv_no_result).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_apifails).visibility = View.GONE
                if (!findViewById<EditTextNormal>(R.id.sim_search_et).text.isNullOrEmpty() && findViewById<EditTextNormal>(R.id.sim_search_et).text.toString().length >= 5) {
                    pageNumber = 1
                    performSearch(findViewById<EditTextNormal>(R.id.sim_search_et).text.toString())
                }else{
                    pageNumber = 1
                    listSim.clear()
                    simListNewAdapter?.notifyDataSetChanged()
                    SimTestManager().newSimDataCall(this, this, SimPageNumber(pageNumber,"",""), listSim)
                }
            }
        } catch (e:Exception){
            Log.e(className,e.toString())
        }

    }
    /**
     * Hides the keyboard when a touch-up or move lands outside the focused EditText; WebView
     * editors are left alone. The event is always passed on to the normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val v = currentFocus
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v is EditText && !v.javaClass.getName()
                .startsWith("android.webkit.")
        ) {
            val scrcoords = IntArray(2)
            v.getLocationOnScreen(scrcoords)
            // Converts the raw screen point into the EditText parent's coordinates. For example,
            // with the view at screen x 100 and left 40, a touch at raw x 90 gives 90 + 40 - 100 =
            // 30, which is less than 40, so it counts as outside.
            val x = ev.getRawX() + v.getLeft() - scrcoords[0]
            val y = ev.getRawY() + v.getTop() - scrcoords[1]
            if (x < v.left || x > v.right || y < v.top || y > v.bottom) {
                hideKeyboard(this)
            }
        }
        return super.dispatchTouchEvent(ev)
    }
    /**
     * Callback for the plan picker; it receives one of the three plan name constants.
     */
    interface OnConsumerPlanChangeListener {
        fun onConsumerPlanClicked(plan: String)
    }

    /**
     * Status strings are compared with the server's SIM status and request type. Plan strings are
     * the exact values passed to plan listeners. API status strings mark each request row's
     * refresh state.
     */
    companion object {

        const val ACTIVE = "ACTIVE"
        const val SUSPENDED = "SUSPENDED"
        const val INVENTORY = "INVENTORY"

        /**
         * Sent as-is to the plan listeners, so each string must match the server's plan name
         * exactly, including case.
         */
        const val QUANETRO_PLAN_50_MB = "GYNRGY 50MB"
        const val QUANETRO_PLAN_100_MB = "GYNRGY 100MB"
        const val QUANETRO_PLAN_200_MB = "Gynrgy roaming 200MB"

        /**
         * Set on request rows: refreshing before a detail call, then success or error from the
         * reply.
         */
        const val API_CALL_STATUS_REFRESHING = "api_call_status_refreshing"
        const val API_CALL_STATUS_SUCCESS = "api_call_status_success"
        const val API_CALL_STATUS_ERROR = "api_call_status_error"
        private const val FROM_SIM_LIST = 1
        private const val FROM_REQUEST = 2
        const val className = "SimTestActivity"
    }
    /**
     * Hides the soft keyboard through the window's decor view token, so it works whichever view
     * has focus; it does nothing for a null activity.
     */
    fun hideKeyboard(activity: Activity?) {
        if (activity != null && activity.getWindow() != null && activity.getWindow()
                .getDecorView() != null
        ) {
            val imm =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0)
        }
    }
}
