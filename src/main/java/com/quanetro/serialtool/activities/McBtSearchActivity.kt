/*
 * Lets the user scan for nearby Bluetooth LE devices, list the ones whose names match an expected
 * prefix, and open a follow-up screen for the one they tap. Scanning runs through the shared
 * manager from MyApplication.BleApplication.getManager(). This activity is registered as that
 * manager's BleCallbacks in onStart, so results come back through onScanResult and failures
 * through onError and onBluetoothError. A ViewFlipper over the list shows a turn-on page, a
 * scanning page with an animated dot line, or an error page. When a scan ends with devices, the
 * flipper is hidden so the list shows through. The mConnected and mConnecting flags gate which
 * scan results are kept, and several Handlers hold timers that must be cancelled when scanning
 * stops, an error arrives or the activity is destroyed.
 */
package com.quanetro.serialtool.activities

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import co.quanetro.apputils.Animations
import co.quanetro.apputils.Methods
import co.quanetro.apputils.Network

import com.jaldatro.module.bluetoothmodule.callbacks.BleCallbacks
import com.quanetro.dbmodule.utilities.MyApplication
import com.quanetro.serialtool.R
import com.quanetro.serialtool.adapters.DeviceListAdapter
import com.quanetro.serialtool.models.BleDevice
import com.quanetro.serialtool.utilities.TextViewNormal

import java.util.ArrayList
import java.util.UUID

class McBtSearchActivity : AppCompatActivity(), BleCallbacks {
    /**
     * Scan length in milliseconds: startScan posts mStopScanTask this long after starting, so a
     * scan ends after 10 s unless it is stopped earlier.
     */
    private val SCAN_PERIOD: Long = 10000
    private val dotHandler = Handler()
    /**
     * Interval in milliseconds between ticks of the dot animation on txtDotProgress.
     */
    var delay = 500
    /**
     * While this or mConnecting is true, onScanResult drops new devices, and btnConnect and
     * onRestart do nothing.
     */
    private var mConnected = false
    private var mConnecting = false
    lateinit var layoutAvi: RelativeLayout
    lateinit var layoutShadow: RelativeLayout
    private lateinit var bleListView: AdapterView<Adapter>
    private lateinit var retryScanImage: ImageView
    lateinit var turnOnButton: RelativeLayout
    lateinit var viewFlipper: ViewFlipper
    lateinit var retryButton: RelativeLayout
    lateinit var okayButton: RelativeLayout
    lateinit var btnConnect: RelativeLayout
    var isSupport = false
    lateinit var scanDescTv: TextViewNormal
    lateinit var scanTv: TextViewNormal
    /**
     * Name prefix that scan results must start with to be listed; when empty, every named result
     * is listed.
     */
    lateinit var btName: String
    /**
     * Name passed to the manager's isConnected; showErrorDialog only disconnects and resets the
     * flags when this is non-null and non-empty.
     */
    private var mCurrentDeviceName: String? = null
    lateinit var btPassword: String
    lateinit var stopScanningButton: RelativeLayout
    lateinit var txtDotProgress: TextViewNormal
    lateinit var backImage: ImageView
    lateinit var buttonBack: RelativeLayout
    lateinit var connectionFailTv: TextViewNormal
    lateinit var goBackNTryText: TextViewNormal
    lateinit var deviceNotFoundImage: ImageView
    /**
     * Dot animation state that cycles from 1 to 5 and back to 1; see the trace in
     * showScanningLayout.
     */
    private var counter = 1
    lateinit var backToMainRel: RelativeLayout
    lateinit var name: String
    lateinit var chargerType: String
    lateinit var connection_type: String
    /**
     * Devices found in the current scan, unique by address; retry, retryScanImage and onRestart
     * clear it before scanning again.
     */
    val deviceList: MutableList<BleDevice> = ArrayList()
    private val TAG = McBtSearchActivity::class.java.simpleName
    lateinit var listAdapter: DeviceListAdapter
    /**
     * Set by the dot runnable to itself so that showErrorDialog can stop the animation loop.
     */
    var dotRunnable: Runnable? = null
    private var isRTL = false
    /**
     * Runs on mHandler; onDestroy removes it from that handler.
     */
    private var mConnectTimeoutTask: Runnable? = null
    private var mDataSuccessTimeout: Runnable? = null
    /**
     * Runs on oHandler; onDestroy removes it from that handler.
     */
    private var mDisconnectTimeoutTask: Runnable? = null
    private var mHandler: Handler? = null
    /**
     * Scan-stop timer, rebuilt on each showScanningLayout call and posted on stopScanHandler by
     * startScan.
     */
    private var mStopScanTask: Runnable? = null
    private var oHandler: Handler? = null
    private var stopScanHandler: Handler? = null
    /**
     * Guards against registering mBluetoothReceiver twice when onStart runs more than once.
     */
    private var receiverRegistered = false

    /**
     * Child indices inside viewFlipper. The child at index 0 stays shown until one of these is
     * set.
     */
    companion object {
        val TURN_ON_LAYOUT = 1
        val SCANNING_LAYOUT = 2
        val CONNECTION_LOST_LAYOUT = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mc_bt_search)

        isRTL = Methods.isRTL(this)

        backImage = findViewById(R.id.imageBack)
        layoutAvi = findViewById(R.id.layoutAvi)
        layoutShadow = findViewById(R.id.layoutShadow)
        viewFlipper = findViewById(R.id.viewFlipper)
        btnConnect = findViewById(R.id.btnConnect)
        okayButton = findViewById(R.id.okay_button)
        retryButton = findViewById(R.id.retry_button)
        txtDotProgress = findViewById(R.id.txtDotProgress)
        stopScanningButton = findViewById(R.id.stopRelative)
        goBackNTryText = findViewById(R.id.goBackAndTryText)
        connectionFailTv = findViewById(R.id.connection_failed_tv)
        deviceNotFoundImage = findViewById(R.id.bt_ic)
        turnOnButton = findViewById(R.id.turn_on_button)
        buttonBack = findViewById(R.id.button_back)
        retryScanImage = findViewById(R.id.image_retry)
        btnConnect = findViewById(R.id.btnConnect)
        scanDescTv = findViewById(R.id.scan_dec_tv)
        scanTv = findViewById(R.id.connect_tv)
        backToMainRel = findViewById(R.id.btnBackRel)
        bleListView = findViewById(R.id.device_list_view)

        // Both branches read NAME, TYPE, PASSWORD and BLE_NAME. Only the REMOTE_SUPPORT branch
        // sets isSupport and falls back to an empty prefix when BLE_NAME is missing. Only the
        // other branch reads connection_type.
        if (intent.extras != null) {
            if (intent.hasExtra("REMOTE_SUPPORT")) {
                name =
                    intent.extras!!.getString("NAME").toString()
                chargerType =
                    intent.extras!!.getString("TYPE").toString()
                btPassword =
                    intent.extras!!.getString("PASSWORD").toString()
                btName =
                    intent.extras!!.getString("BLE_NAME") ?: ""
                isSupport =
                    intent.extras!!.getBoolean("REMOTE_SUPPORT")
            } else {
                name =
                    intent.extras!!.getString("NAME").toString()
                chargerType =
                    intent.extras!!.getString("TYPE").toString()
                btPassword =
                    intent.extras!!.getString("PASSWORD").toString()
                btName =
                    intent.extras!!.getString("BLE_NAME").toString()
                connection_type =
                    intent.extras!!.getString("connection_type").toString()
            }
        }

        // Each page switch slides the new child in from the right and the old one out to the left.
        viewFlipper.setInAnimation(Animations.inFromRightAnimation())
        viewFlipper.setOutAnimation(Animations.outToLeftAnimation())

        // The back image depends on layout direction: skip_ic in right-to-left layouts and prev_ic
        // otherwise.
        if (isRTL) {
            backImage.setImageDrawable(getDrawable(R.drawable.skip_ic))
        } else {
            backImage.setImageDrawable(getDrawable(R.drawable.prev_ic))
        }

        scanDescTv.text = getString(R.string.app_tap_scan_message)
        scanTv.text = getString(R.string.app_scan)

        layoutShadow.visibility = View.VISIBLE
        // With measureAllChildren off, the flipper is sized by the shown child only, not by its
        // largest child.
        viewFlipper.measureAllChildren = false
        viewFlipper.visibility = View.VISIBLE

        // Only acts when Bluetooth is off. The adapter is switched on in startBLEEnableIntent, and
        // mBluetoothReceiver starts scanning once the STATE_ON broadcast arrives.
        turnOnButton.setOnClickListener {
            val bluetoothOn = isBluetoothOn()
            if (!bluetoothOn!!) {
                startBLEEnableIntent()
            }
        }

        buttonBack.setOnClickListener {
            onBackPressed()
        }

        backToMainRel.visibility = View.VISIBLE
        backToMainRel.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
        }

        // The list and its adapter are cleared first so devices from the previous scan do not stay
        // shown during the new one.
        retryButton.setOnClickListener {
            deviceList.clear()
            listAdapter.notifyDataSetChanged()
            showScanningLayout()
            layoutAvi.visibility = View.GONE
        }

        okayButton.setOnClickListener {
            finish()
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
        }

        // Location must be on before scanning. The dialog cannot be dismissed except through its
        // button, which opens location settings with request code 121; onActivityResult checks
        // that code and asks again while location is still off.
        btnConnect.setOnClickListener {
            if (!mConnected) {
                if (!Methods.isLocationOn(this)) {
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.turn_on_location))
                        .setPositiveButton(R.string.all_settings) { dialog, _ ->
                            startActivityForResult(
                                Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                121
                            )
                            dialog.dismiss()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    val bluetoothOn = isBluetoothOn()
                    if (bluetoothOn!!) {
                        showScanningLayout()
                    } else {
                        // Bluetooth is off, so the turn-on page is shown instead of scanning.
                        viewFlipper.displayedChild = TURN_ON_LAYOUT
                    }
                }
            }
        }

        backImage.setOnClickListener {
            onBack()
        }

        listAdapter = DeviceListAdapter(this)
        bleListView.adapter = listAdapter
        // A null item ends the click. The isSupport extra picks the target screen. BTMainActivity
        // gets the name, type and tapped device name. BTMCSettingsActivity also gets the password
        // and a connection_type of "BLE". This activity is not finished, so coming back runs
        // onRestart, which scans again.
        bleListView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                val device: BleDevice = listAdapter.getItem(position) ?: return@OnItemClickListener
                if (isSupport) {
                    val intent = Intent(this, BTMainActivity::class.java)
                    intent.putExtra("NAME", name)
                    intent.putExtra("TYPE", chargerType)
                    intent.putExtra("BLE_NAME", device.getName())
                    startActivity(intent)
                    overridePendingTransition(R.anim.right_in, R.anim.left_out)
                } else {
                    val intent = Intent(this, BTMCSettingsActivity::class.java)
                    intent.putExtra("NAME", name)
                    intent.putExtra("TYPE", chargerType)
                    intent.putExtra("PASSWORD", btPassword)
                    intent.putExtra("BLE_NAME", device.getName())
                    intent.putExtra("connection_type", "BLE")
                    startActivity(intent)
                    overridePendingTransition(R.anim.right_in, R.anim.left_out)
                }
            }

        // Asks for confirmation first; the listener passed to the dialog helper calls stopScan.
        stopScanningButton.setOnClickListener {
            Methods.showOkCancelMessageWithTitle(
                this,
                getString(R.string.app_stop_scanning),
                getString(R.string.app_yes),
                getString(R.string.app_no),
                getString(R.string.desc_stop_scanning)
            ) { _, _ ->
                stopScan()
            }
        }

        // The no-argument Handler constructor binds to the current thread's looper, which is the
        // main thread in onCreate, so the posted tasks run on the UI thread.
        mHandler = Handler()
        stopScanHandler = Handler()
        oHandler = Handler()

        // Resets both connection flags and disconnects only if the manager reports
        // mCurrentDeviceName as connected.
        mDisconnectTimeoutTask = Runnable {
            runOnUiThread {
                mConnecting = false
                mConnected = false
                if (MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)) {
                    MyApplication.BleApplication.getManager().disconnect()
                }
            }
        }


        // Hides the progress view, drops any connection and shows the error page with the
        // disconnected texts.
        mDataSuccessTimeout = Runnable {
            runOnUiThread {
                layoutAvi.visibility = View.GONE
                disconnect()
                showErrorDialog(true)
            }
        }

        // Same as retryButton, except it leaves layoutAvi's visibility as it is.
        retryScanImage.setOnClickListener {
            deviceList.clear()
            listAdapter.notifyDataSetChanged()
            showScanningLayout()
        }
    }

    /**
     * The isFinishing check keeps repeated back presses from calling finish and starting the exit
     * transition more than once.
     */
    fun onBack() {
        if (!isFinishing) {
            finish()
            overridePendingTransition(R.anim.left_in, R.anim.right_out)
        }
    }

    /**
     * Starts a fresh scan if Bluetooth is on, otherwise shows the turn-on page. Called from the
     * buttons, from onRestart and from mBluetoothReceiver on STATE_ON.
     */
    private fun showScanningLayout() {
        if (!isFinishing) {
            layoutShadow.visibility = View.VISIBLE
            viewFlipper.visibility = View.VISIBLE
            val bluetoothOn = isBluetoothOn()
            if (bluetoothOn!!) {
                layoutShadow.visibility = View.VISIBLE
                viewFlipper.visibility = View.VISIBLE
                viewFlipper.displayedChild = SCANNING_LAYOUT
                // Cancels the timer from an earlier scan so it cannot end this new scan early.
                if (mStopScanTask != null) {
                    if (stopScanHandler != null) {
                        stopScanHandler!!.removeCallbacks(mStopScanTask!!)
                    }
                }

                // Must be assigned before startScan, which posts the timer only when mStopScanTask
                // is non-null.
                mStopScanTask = Runnable {
                    stopScan()
                }
                // Clears any running dot loop so repeated calls do not start parallel loops that
                // would add dots faster.
                dotHandler.removeCallbacksAndMessages(null)
                dotHandler.postDelayed(object : Runnable {
                    override fun run() {
                        // Starting from counter 1, ticks one to three show ".", ".." and "...".
                        // Tick four appends a fourth dot, reaches 5 and clears the text at once.
                        // At 500 ms per tick, one cycle takes 2 s.
                        counter += 1
                        txtDotProgress.append(".")
                        if (counter == 5) {
                            counter = 1
                            txtDotProgress.text = ""
                        }
                        dotRunnable = this
                        // Re-posts itself, so the loop runs until showErrorDialog, another
                        // showScanningLayout call or onDestroy removes it.
                        dotHandler.postDelayed(dotRunnable!!, delay.toLong())
                    }
                }, delay.toLong())
                startScan()
                mConnected = false
                mConnecting = false
                // Shows the disconnected error page, resets the flags and disconnects if
                // connected. onDestroy removes it from mHandler.
                mConnectTimeoutTask = Runnable {
                    runOnUiThread {
                        showErrorDialog(true)
                        mConnecting = false
                        mConnected = false
                        if (MyApplication.BleApplication.getManager()
                                .isConnected(mCurrentDeviceName)
                        ) {
                            MyApplication.BleApplication.getManager().disconnect()
                        }
                    }
                }
            } else {
                viewFlipper.displayedChild = TURN_ON_LAYOUT
            }
        }
    }

    /**
     * Returns without action when the device has no adapter. enable only requests the change; the
     * new state arrives later as an ACTION_STATE_CHANGED broadcast.
     */
    private fun startBLEEnableIntent() {
        val mBluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return
        if (!mBluetoothAdapter.isEnabled) {
            mBluetoothAdapter.enable()
        }
    }

    /**
     * runOnUiThread runs the block immediately when called on the UI thread and posts it
     * otherwise. The stop timer below is posted right after either way.
     */
    private fun startScan() {
        runOnUiThread {
            MyApplication.BleApplication.getManager().scanLeDevice(null, false)
        }

        // Stop scanning after SCAN_PERIOD
        if (mStopScanTask != null) {
            if (stopScanHandler != null) {
                stopScanHandler!!.postDelayed(mStopScanTask!!, SCAN_PERIOD)
            }
        }
    }

    /**
     * Reached from the scan timer, the stop button or its confirmation. Removing the timer also
     * covers the case where it was started by hand before the 10 s ran out.
     */
    private fun stopScan() {
        try {
            MyApplication.BleApplication.getManager().stopScan()
            if (mStopScanTask != null) {
                if (stopScanHandler != null) {
                    stopScanHandler!!.removeCallbacks(mStopScanTask!!)
                }
            }
            // Devices found: the flipper and shadow are hidden to reveal the list. None found: the
            // error page shows the not-found texts.
            if (deviceList != null && deviceList.size != 0) {
                layoutShadow.visibility = View.GONE
                viewFlipper.visibility = View.GONE
            } else {
                showErrorDialog(false)
            }
        } catch (e: Exception) {
            // Any exception from the manager or the views is printed and the screen stays as it
            // was.
            e.printStackTrace()
        }
    }

    /**
     * The isDeviceFound argument only picks the texts: true shows the disconnected image and
     * messages, false the device-not-found ones. The method also drops any connection and stops
     * the dot animation.
     */
    private fun showErrorDialog(isDeviceFound: Boolean) {
        layoutAvi.visibility = View.GONE
        if (mCurrentDeviceName != null && !mCurrentDeviceName.equals("", ignoreCase = true)) {
            if (MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)) {
                MyApplication.BleApplication.getManager().disconnect()
            }
            mConnected = false
            mConnecting = false
        }
        if (dotRunnable != null) {
            dotHandler.removeCallbacks(dotRunnable!!)
        }

        runOnUiThread {
            // Skips the update when the error page is already shown, so repeated errors do not
            // re-post the switch.
            if (viewFlipper.displayedChild != CONNECTION_LOST_LAYOUT) {
                if (!isDeviceFound) {
                    deviceNotFoundImage.setImageResource(R.drawable.bt_error_ic)
                    connectionFailTv.text = getString(R.string.app_device_not_found)
                    goBackNTryText.setText(R.string.bt_check_settings)
                } else {
                    deviceNotFoundImage.setImageResource(R.drawable.error_ic)
                    connectionFailTv.text = getString(R.string.app_device_disconnected)
                    goBackNTryText.setText(R.string.bt_disconnected)
                }
                // The switch to the error page is delayed by 2000 ms on a fresh main-thread
                // Handler.
                Handler().postDelayed({
                    layoutShadow.visibility = View.VISIBLE
                    viewFlipper.visibility = View.VISIBLE
                    viewFlipper.displayedChild = CONNECTION_LOST_LAYOUT
                }, 2000)
            }
        }
    }

    /**
     * Used by mDataSuccessTimeout and onDestroy. The flags are cleared even when the manager
     * reports no connection.
     */
    private fun disconnect() {
        mConnecting = false
        mConnected = false
        if (MyApplication.BleApplication.getManager().isConnected(mCurrentDeviceName)) {
            MyApplication.BleApplication.getManager().disconnect()
        }
    }

    /**
     * Hands the whole list to the adapter after each new device; an empty list is never passed.
     */
    private fun loadListView() {
        if (deviceList != null) {
            if (deviceList.size > 0) {
                listAdapter.setData(deviceList)
            }
        }
    }

    /**
     * Matches on address, not name, and returns the matching address or null; the linear search is
     * over deviceList.
     */
    fun findDeviceWithName(address: String): String? {
        if (deviceList != null) {
            val size = deviceList.size
            for (i in 0 until size) {
                if (deviceList[i].getAddress() == address) {
                    return deviceList[i].getAddress()
                }
            }
        }
        return null
    }

    /**
     * Registers the Bluetooth state receiver once, then calls init on the manager with this
     * activity as its context and callback on every start, so scan callbacks reach this instance.
     */
    override fun onStart() {
        super.onStart()
        if (!receiverRegistered) {
            registerReceiver(
                mBluetoothReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )
            receiverRegistered = true
        }
        MyApplication.BleApplication.getManager()
            .init(this, this, true)
    }

    /**
     * Runs when the user comes back to this activity. The lifecycle calls this before onStart, so
     * the scan started here begins before onStart calls init on the manager again.
     */
    override fun onRestart() {
        super.onRestart()
        if (!mConnected) {
            if (!Methods.isLocationOn(this)) {
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.turn_on_location))
                    .setPositiveButton(R.string.all_settings) { dialog, _ ->
                        startActivityForResult(
                            Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            121
                        )
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .show()
            } else {
                val bluetoothOn = isBluetoothOn()
                if (bluetoothOn!!) {
                    // Drops devices from the previous scan before scanning again.
                    deviceList.clear()
                    showScanningLayout()
                } else {
                    viewFlipper.displayedChild = TURN_ON_LAYOUT
                }
            }
        }
    }

    /**
     * Request 121 comes back from location settings. If location is still off, the same dialog
     * opens again; if it is on, nothing more happens here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 121) {
            if (!Methods.isLocationOn(this)) {
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.turn_on_location))
                    .setPositiveButton(R.string.all_settings) { dialog, _ ->
                        startActivityForResult(
                            Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            121
                        )
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * The mHandler, oHandler, dot and scan-stop tasks are all cancelled here.
     */
    override fun onDestroy() {
        super.onDestroy()
        dotHandler.removeCallbacksAndMessages(null)
        stopScanHandler?.removeCallbacksAndMessages(null)

        // Matches the registration in onStart; receiverRegistered is not checked here.
        unregisterReceiver(mBluetoothReceiver)

        if (mConnectTimeoutTask != null) {
            if (mHandler != null) {
                mHandler!!.removeCallbacks(mConnectTimeoutTask!!)
            }
        }
        if (mDisconnectTimeoutTask != null) {
            if (oHandler != null) {
                oHandler!!.removeCallbacks(mDisconnectTimeoutTask!!)
            }
        }
        Network.dismissPopUp()
        // Releases any connection the manager holds for mCurrentDeviceName as the last step of
        // teardown.
        disconnect()
    }

    override fun onBackPressed() {
        onBack()
    }

    /**
     * Only handles Bluetooth adapter state changes. STATE_OFF shows the error page with the
     * disconnected texts, and STATE_ON starts a new scan. Transitional states, and the -1 default
     * for a missing extra, match neither branch.
     */
    private val mBluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                if (intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        -1
                    ) == BluetoothAdapter.STATE_OFF
                ) {
                    showErrorDialog(true)
                } else if (intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        -1
                    ) == BluetoothAdapter.STATE_ON
                ) {
                    showScanningLayout()
                }
            }
        }
    }

    /**
     * Checks whether bluetooth is enabled; shows a toast when the device has no bluetooth adapter
     */
    fun isBluetoothOn(): Boolean? {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Returns false, never null, when there is no adapter, so the callers' !! does not throw
        // and a device without Bluetooth is treated as Bluetooth off.
        return if (mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.app_no_ble_support), Toast.LENGTH_LONG).show()
            false
        } else {
            mBluetoothAdapter.isEnabled
        }

    }

    /**
     * Results without a name are dropped. With a prefix of "AB", a result named "AB-12" is kept
     * and "XAB" is not. With an empty prefix, every named result is kept. Results arriving while
     * connecting or connected are ignored, and an address already in deviceList is not added
     * again.
     */
    override fun onScanResult(name: String?, address: String?) {
        if (name != null) {
            if ((btName.isNotEmpty() && btName != "" && btName != null)) {
                if (name.startsWith(btName)) {
                    if (!mConnecting && !mConnected) {
                        val device = BleDevice()
                        device.setName(name)
                        device.setAddress(address)
                        if (findDeviceWithName(device.getAddress()) == null) {
                            deviceList.add(device)
                            loadListView()
                        }
                    }
                }
            } else {
                if (!mConnecting && !mConnected) {
                    val device = BleDevice()
                    device.setName(name)
                    device.setAddress(address)
                    if (findDeviceWithName(device.getAddress()) == null) {
                        deviceList.add(device)
                        loadListView()
                    }
                }
            }
        }
    }

    /**
     * Logs the error, then on the UI thread cancels every pending task on the three handlers,
     * including the scan-stop timer, and resets the flags. The error page opens only when no
     * device has been listed, so a list that is already shown stays visible.
     */
    override fun onError(s: String?, s1: String?) {
        Log.e(TAG, "error  $s    $s1")

        runOnUiThread {
            if (!isFinishing) {
                if (mHandler != null) {
                    mHandler!!.removeCallbacksAndMessages(null)
                }
                if (stopScanHandler != null) {
                    stopScanHandler!!.removeCallbacksAndMessages(null)
                }
                if (oHandler != null) {
                    oHandler!!.removeCallbacksAndMessages(null)
                }
                mConnected = false
                mConnecting = false

                if (deviceList == null || deviceList.size == 0) {
                    showErrorDialog(true)
                }
            }
        }
    }

    /**
     * Same cancellation and reset as onError, but it always shows the device-not-found page, even
     * if devices are listed.
     */
    override fun onBluetoothError(s: String?, s1: String?) {
        Log.e(TAG, "bluetooth error  $s    $s1")
        runOnUiThread {
            if (!isFinishing) {
                if (mHandler != null) {
                    mHandler!!.removeCallbacksAndMessages(null)
                }
                if (stopScanHandler != null) {
                    stopScanHandler!!.removeCallbacksAndMessages(null)
                }
                if (oHandler != null) {
                    oHandler!!.removeCallbacksAndMessages(null)
                }
                mConnected = false
                mConnecting = false
                showErrorDialog(false)
            }
        }
    }

    /**
     * This screen only uses scan results and errors. The connection and data callbacks required by
     * BleCallbacks have empty bodies and ignore their calls.
     */
    override fun onCharacteristicWritten(
        p0: String?,
        p1: UUID?,
        p2: UUID?,
        p3: ByteArray?
    ) {

    }

    override fun onConnected(p0: String?, p1: Int) {

    }

    override fun onDisconnected(p0: String?) {

    }

    override fun onModeWritten(p0: String?, p1: Int) {

    }

    override fun onBinaryDataRead(p0: String?, p1: ByteArray?) {
    }

    override fun onModeRead(p0: String?, p1: Int) {
    }

    override fun onBinaryDataWritten(
        p0: String?,
        p1: ByteArray?
    ) {
    }

    override fun onStringDataWritten(
        p0: String?,
        p1: String?
    ) {
    }

    override fun onCommandResult(p0: String?, p1: Int, p2: String?, p3: String?) {

    }

    override fun onFirmwareVersionRead(p0: String?, p1: String?) {

    }

    override fun onCommandSent(p0: String?, p1: Int, p2: String?) {

    }
}
