/*
 * Collects charger entries (type, serial, SIM and PCB numbers), typed in or read by the camera,
 * keeps them in a pending list, and submits them in one request through AddChargerManager. A
 * ViewFlipper holds four pages that updateFlipper switches between: the entry form (0), the
 * barcode scanner (1), the pending list (2) and the server's per-charger results (3). Charger
 * types come from GetChargerTypeManager, and the static companion list is used when offline or on
 * error. Shared state steers the flow. The isSerial/isSim/isPCB flags pick which field a scan
 * fills, listCharger holds pending entries, and whether listChargersResponse is null tells a first
 * submission from a retry of failed entries.
 */
package com.quanetro.serialtool.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.carbswang.android.numberpickerview.library.NumberPickerView

import co.quanetro.apputils.Animations
import co.quanetro.apputils.Methods
import co.quanetro.apputils.Network
import co.quanetro.apputils.Preferences

import co.quanetro.apputils.EditTextNormal
import com.quanetro.serialtool.R
import com.quanetro.serialtool.adapters.ChargerListRecyclerAdapter
import com.quanetro.serialtool.adapters.ResponseAddChargerListAdapter
import com.quanetro.serialtool.managers.AddChargerManager
import com.quanetro.serialtool.managers.GetChargerTypeManager
import com.quanetro.serialtool.models.AddChargerData
import com.quanetro.serialtool.models.AddedChargerList
import com.quanetro.serialtool.models.Data
import com.quanetro.serialtool.models.PostAddCharger
import com.quanetro.serialtool.models.PostAddChargerItem
import com.quanetro.serialtool.utilities.TextViewNormal
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

import java.util.regex.Pattern

class AddChargerActivity : AppCompatActivity(), ChargerListRecyclerAdapter.RemoveChargerClickListener, GetChargerTypeManager.GetChargerTypeListener, AddChargerManager.AddChargerListener, ResponseAddChargerListAdapter.RemoveChargerClickListener {

    /**
     * Request code passed with the camera permission request. onRequestPermissionsResult does not
     * compare it, so any permission result is handled as the camera one.
     */
    private val REQUESTCAMERA = 126

    lateinit var layoutAvi: RelativeLayout

    lateinit var layoutShadow: RelativeLayout
    lateinit var layoutBottom: RelativeLayout

    lateinit var recyclerChargers: RecyclerView
    lateinit var layoutSubmit: RelativeLayout

    lateinit var layoutCreate: RelativeLayout
    lateinit var recyclerChargersList: RecyclerView

    lateinit var layoutRetry: RelativeLayout
    lateinit var buttonRetry: TextViewNormal

    lateinit var serialEt: EditTextNormal
    lateinit var ivScanSerial: ImageButton
    lateinit var simEt: EditTextNormal
    lateinit var ivScanSim: ImageButton
    lateinit var pcbEt: EditTextNormal
    lateinit var ivScanPcb: ImageButton

    lateinit var scrollView: ScrollView
    lateinit var viewFlipperCharge: ViewFlipper
    lateinit var chargerPicker: NumberPickerView

    lateinit var barcodeViewLayout: FrameLayout

    private var beepManager: BeepManager? = null

    /**
     * Which field the next decoded barcode fills. The scan callback tests them in the order
     * serial, SIM, PCB, so the first true flag wins. A successful scan clears only the flag it
     * used.
     */
    var isSerial: Boolean = false
    var isSim: Boolean = false
    var isPCB: Boolean = false

    /**
     * Read only by onResume: when true, resuming on the scanner page stops the preview instead of
     * restarting it.
     */
    var isScanSerialShown: Boolean = false

    lateinit var flashButton: ImageView
    /**
     * Index into FLASH_ICONS. 0 means torch off and any other value torch on; the flash button
     * steps it 0, 1, 0.
     */
    private var currentFlashMode: Int = 0

    /**
     * Null whenever no scan is running. stopScanPreview clears it, initialize creates a new one,
     * and the flash button does nothing while it is null.
     */
    private var barcodeView: DecoratedBarcodeView? = null

    /**
     * Permission text built by reqPermission. onRequestPermissionsResult shows it when it is
     * non-empty, and otherwise falls back to the camera permission string.
     */
    private var message: String? = null

    /**
     * True while the results page holds at least one charger the server rejected. It makes back
     * press on the results page ask before discarding them.
     */
    var isFailed: Boolean = false

    /**
     * Pending entries not yet submitted, created empty in onCreate. Several methods dereference it
     * with !!, so it must stay non-null.
     */
    var listCharger: MutableList<AddedChargerList>? = null
    private var addedCharger: AddedChargerList? = null
    var chargerListAdapter: ChargerListRecyclerAdapter? = null
    var responseChargerListAdapter: ResponseAddChargerListAdapter? = null

    /**
     * Server results of the last submission. Null means nothing was submitted yet, so
     * onAddChargerSuccess treats the next reply as a first submission; non-null means a reply is
     * merged into it as a retry result.
     */
    var listChargersResponse: MutableList<AddChargerData>? = null

    /**
     * listChargerTypeServer keeps the server's id for each type name, and listCharge holds just
     * the names, in the same order, for the picker.
     */
    var listChargerTypeServer: List<Data>? = null
    var listCharge: MutableList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_charger)

        viewFlipperCharge = findViewById(R.id.viewFlipper_charge)
        layoutAvi = findViewById(R.id.layoutAvi)
        layoutShadow = findViewById(R.id.layoutShadow)
        scrollView = findViewById(R.id.scroll_view)
        chargerPicker = findViewById(R.id.chargerPicker)

        serialEt = findViewById(R.id.serial_et)
        ivScanSerial = findViewById(R.id.iv_scan_serial)

        simEt = findViewById(R.id.sim_et)
        ivScanSim = findViewById(R.id.iv_scan_sim)

        pcbEt = findViewById(R.id.pcb_et)
        ivScanPcb = findViewById(R.id.iv_scan_pcb)

        layoutBottom = findViewById(R.id.layoutBottom)
        barcodeViewLayout = findViewById(R.id.barcode_view)
        flashButton = findViewById(R.id.flashButton)

        recyclerChargers = findViewById(R.id.recycler_chargers)
        layoutSubmit = findViewById(R.id.layoutSubmit)

        recyclerChargersList = findViewById(R.id.recycler_chargers_list)
        layoutCreate = findViewById(R.id.layoutCreate)

        layoutRetry = findViewById(R.id.layoutRetry)
        buttonRetry = findViewById(R.id.button_retry)

        listCharger = ArrayList()

        // Only starts the type request. The picker is filled with the static list just below, and
        // the reply, through onGetChargerTypeSuccess, replaces those values.
        getChargerTypes(true)
        val typeFace: Typeface? = Typeface.createFromAsset(assets, "fonts/GothamRnd-Medium.ttf")
        chargerPicker.refreshByNewDisplayedValues(listChargerType.toTypedArray() as Array<String?>)
        if (Preferences.getLastSavedType(this) != null) {
            val position: Int = listChargerType.indexOf(Preferences.getLastSavedType(this))
            chargerPicker.setDisplayedValuesAndPickedIndex(listChargerType.toTypedArray() as Array<String?>, position, true)
        }
        chargerPicker.setContentTextTypeface(typeFace)
        chargerPicker.setHintTextTypeface(typeFace)
        chargerPicker.postInvalidate()

        val intent = intent
        // An optional NAME extra overrides the screen title.
        if (intent != null) {
            val title = intent.getStringExtra("NAME")
            if (title != null) {
                val screenTitle: TextViewNormal = findViewById(R.id.screen_title)
                screenTitle.text = title
            }
        }

        // Only acts while a scanner view exists. The mode wraps modulo FLASH_ICONS.size, so with
        // two icons it alternates between 0 and 1.
        flashButton.setOnClickListener {
            if (barcodeView != null) {
                currentFlashMode = (currentFlashMode + 1) % FLASH_ICONS.size
                setFlash(currentFlashMode)
            }
        }

        // Rejects any input that contains a character other than a letter or digit
        val filter: InputFilter = InputFilter { source, start, end, dest, dstart, dend ->
            for (i in start until end) {
                // One bad character drops the whole inserted chunk: pasting "AB-12" inserts
                // nothing, while returning null keeps the input unchanged. isLetterOrDigit accepts
                // any Unicode letter, not just A to Z.
                if (!Character.isLetterOrDigit(source[i])) {
                    return@InputFilter ""
                }
            }
            null
        }

        // The SIM field gets no filter, so only the serial and PCB fields are limited to letters
        // and digits.
        serialEt.filters = arrayOf(filter)
        pcbEt.filters = arrayOf(filter)

        serialEt.maxLines = 1
        pcbEt.maxLines = 1

        serialEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun afterTextChanged(et: Editable) {
                val s: String = et.toString()
                // setText fires this watcher again; the second pass finds the text already
                // uppercase and stops. The cursor is moved to the end because setText resets it.
                if (s != s.uppercase()) {
                    serialEt.setText(s.uppercase())
                    serialEt.setSelection(serialEt.length());
                }

                // The cap is tested on the trimmed length but cuts the untrimmed text to its first
                // 12 characters. For example, typing ABCDEFGHIJKLM leaves ABCDEFGHIJKL and shows
                // the serial toast.
                if (serialEt.text.toString().trim().length > 12) {
                    Methods.hideKeyboard(this@AddChargerActivity)
                    Toast.makeText(this@AddChargerActivity, getString(R.string.toast_add_charger_serial), Toast.LENGTH_SHORT).show()
                    serialEt.setText(serialEt.text.toString().substring(0, serialEt.text.toString().length.coerceAtMost(12)))
                    serialEt.setSelection(serialEt.length())
                }
            }
        })

        pcbEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun afterTextChanged(et: Editable) {
                val s: String = et.toString()
                if (s != s.uppercase()) {
                    pcbEt.setText(s.uppercase())
                    pcbEt.setSelection(pcbEt.length());
                }
                // Same 12 character cap as the serial field, with the PCB toast.
                if (pcbEt.text.toString().trim().length > 12) {
                    Methods.hideKeyboard(this@AddChargerActivity)
                    pcbEt.setText(pcbEt.text.toString().substring(0, pcbEt.text.toString().length.coerceAtMost(12)))
                    pcbEt.setSelection(pcbEt.length())
                    Toast.makeText(this@AddChargerActivity, getString(R.string.toast_add_charger_pcb), Toast.LENGTH_SHORT).show()
                }
            }
        })

        simEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun onTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun afterTextChanged(et: Editable) {
                // SIM numbers are capped at 20 characters and keep their case. layoutBottom later
                // rejects a non-empty SIM shorter than 20.
                if (simEt.text.toString().trim().length > 20) {
                    Methods.hideKeyboard(this@AddChargerActivity)
                    simEt.setText(simEt.text.toString().substring(0, simEt.text.toString().length.coerceAtMost(20)))
                    simEt.setSelection(simEt.length())
                    Toast.makeText(this@AddChargerActivity, getString(R.string.toast_add_charger_sim), Toast.LENGTH_SHORT).show()
                }
            }
        })

        // The back icon drawable depends on the layout direction.
        if (Methods.isRTL(this)) {
            (findViewById<ImageView>(R.id.image_back)).setImageDrawable(getDrawable(R.drawable.skip_ic))
        } else {
            (findViewById<ImageView>(R.id.image_back)).setImageDrawable(getDrawable(R.drawable.prev_ic))
        }

        findViewById<ImageView>(R.id.image_back).setOnClickListener {
            onBackPressed()
        }

        ivScanSerial.setOnClickListener {
            // A false result from Methods.checkCameraPermission leads straight to the scanner. A
            // true one sets the flags and asks for the camera permission, after which
            // onRequestPermissionsResult opens the scanner.
            if (!Methods.checkCameraPermission(this)) {
                Methods.hideKeyboard(this)
                // The button stays disabled until the delayed block runs, so taps within those 500
                // ms do not start the scanner twice.
                ivScanSerial.isEnabled = false
                Handler().postDelayed({
                    ivScanSerial.isEnabled = true
                    isSerial = true
                    updateFlipper(false, 1)
                    initialize()
                }, 500)
            } else {
                // On this path all three flags are set, so exactly one field is targeted when the
                // permission result arrives.
                isSerial = true; isSim = false; isPCB = false
                reqPermission(this)
            }
        }

        // Same flow as the serial button, targeting the SIM field.
        ivScanSim.setOnClickListener {
            if (!Methods.checkCameraPermission(this)) {
                Methods.hideKeyboard(this)
                ivScanSim.isEnabled = false
                Handler().postDelayed({
                    ivScanSim.isEnabled = true
                    isSim = true
                    updateFlipper(false, 1)
                    initialize()
                }, 500)
            } else {
                isSerial = false; isSim = true; isPCB = false
                reqPermission(this)
            }
        }

        // Same flow as the serial button, targeting the PCB field.
        ivScanPcb.setOnClickListener {
            if (!Methods.checkCameraPermission(this)) {
                Methods.hideKeyboard(this)
                ivScanPcb.isEnabled = false
                Handler().postDelayed({
                    ivScanPcb.isEnabled = true
                    isPCB = true
                    updateFlipper(false, 1)
                    initialize()
                }, 500)
            } else {
                isSerial = false; isSim = false; isPCB = true
                reqPermission(this)
            }
        }

        findViewById<ImageView>(R.id.imageAddCharger).setOnClickListener {
            // Acts only from the pending list (2) or the results page (3). It returns to the form
            // and hides itself, and both lists are kept.
            if (viewFlipperCharge.getDisplayedChild() == 2) {
                updateFlipper(true, 0)
                findViewById<ImageView>(R.id.imageAddCharger).visibility = View.INVISIBLE
            } else if (viewFlipperCharge.getDisplayedChild() == 3) {
                updateFlipper(true, 0)
                findViewById<ImageView>(R.id.imageAddCharger).visibility = View.INVISIBLE
            }
        }

        /* ADD CHARGERS */
        layoutBottom.setOnClickListener {
            // Checks run in order, and only the first failure is shown. The serial is required and
            // needs at least 11 trimmed characters. A SIM, if given, needs at least 20 characters,
            // and a PCB, if given, at least 11 trimmed ones. A SIM is required unless the picked
            // type is MC in any case. For example, type HMC with a 12 character serial and no SIM
            // fails the last check and shows the SIM empty toast.
            if (serialEt.text.toString().length == 0 && simEt.text.toString().length == 0 && pcbEt.text.toString().length == 0) {
                Toast.makeText(this, getString(R.string.toast_add_charger_serial_empty), Toast.LENGTH_LONG).show()
            } else if (serialEt.text.toString().length == 0) {
                Toast.makeText(this, getString(R.string.toast_add_charger_serial_empty), Toast.LENGTH_LONG).show()
            } else if (serialEt.text.toString().length > 0 && serialEt.text.toString().trim().length < 11 && serialEt.text.toString().trim().length < 12) {
                Toast.makeText(this, getString(R.string.toast_add_charger_serial), Toast.LENGTH_LONG).show()
            } else if (simEt.text.toString().length > 0 && simEt.text.toString().length < 20) {
                Toast.makeText(this, getString(R.string.toast_add_charger_sim), Toast.LENGTH_LONG).show()
            } else if (pcbEt.text.toString().length > 0 && pcbEt.text.toString().trim().length < 11 && pcbEt.text.toString().trim().length < 12) {
                Toast.makeText(this, getString(R.string.toast_add_charger_pcb), Toast.LENGTH_LONG).show()
            } else if (!chargerPicker.getContentByCurrValue().equals("MC", ignoreCase = true) && simEt.text.toString().length == 0) {
                Toast.makeText(this, getString(R.string.toast_add_charger_sim_empty), Toast.LENGTH_LONG).show()
            } else {
                addToList()
            }
        }

        // Sends every pending entry in one request; the reply arrives in onAddChargerSuccess or
        // onAddChargerError.
        layoutSubmit.setOnClickListener {
            addChargers()
        }

        /* CREATE CHARGER SUCCESS */
        layoutCreate.setOnClickListener {
            // With results on screen, the user must confirm before they are dropped. Setting
            // listChargersResponse to null is what makes the next onAddChargerSuccess build a
            // fresh results page instead of merging into this one.
            if (listChargersResponse!!.size > 0) {
                Methods.showAlertWithOkCancel(this, null,
                        getString(R.string.add_charger_create_alert), getString(R.string.app_yes), getString(R.string.app_no), false, { dialog, which ->
                    this.isFailed = false
                    listChargersResponse?.clear()
                    listChargersResponse = null
                    updateFlipper(true, 0)

                    findViewById<ImageView>(R.id.imageAddCharger).visibility = View.INVISIBLE

                    dialog.dismiss()

                }, { dialog, which -> dialog.dismiss() })
            } else {
                this.isFailed = false
                listChargersResponse?.clear()
                listChargersResponse = null
                updateFlipper(true, 0)

                findViewById<ImageView>(R.id.imageAddCharger).visibility = View.INVISIBLE
            }
        }

        /* RETRY CREATE CHARGER */
        layoutRetry.setOnClickListener {
            // The button label, set in onAddChargerSuccess, decides the action. The retry label
            // resends the failed chargers; the done label closes the screen with a slide-back
            // animation.
            if (buttonRetry.text.toString() == resources.getString(R.string.app_retry)) {
                retryAddChargers()
            } else {
                finish()
                overridePendingTransition(R.anim.left_in, R.anim.right_out)
            }
        }

    }

    /**
     * Builds one pending entry from the picker and the fields, appends it to listCharger, shows
     * the pending list and resets the form for the next entry.
     */
    private fun addToList() {
        try {
            addedCharger = AddedChargerList()
            addedCharger?.chargerType = chargerPicker.getContentByCurrValue()

            // The type id comes from the server list by exact name match. With no server list
            // loaded, the static names map to ids 1 to 5 in listChargerType order. If no match
            // sets chargerTypeId and it stays null, addChargers leaves that entry out of the
            // request.
            if (listChargerTypeServer != null) {
                if (listChargerTypeServer!!.size > 0) {
                    // If two server entries share a name, the last one's id wins, since the loop
                    // does not stop at the first match.
                    for(data in listChargerTypeServer!!) {
                        if (data.type == chargerPicker.getContentByCurrValue()) {
                            addedCharger?.chargerTypeId = data.id
                        }
                    }
                }
            } else {
                when(chargerPicker.getContentByCurrValue()) {
                    "MC" -> {
                        addedCharger?.chargerTypeId = 1
                    }
                    "HMC" -> {
                        addedCharger?.chargerTypeId = 2
                    }
                    "HC" -> {
                        addedCharger?.chargerTypeId = 3
                    }
                    "VP" -> {
                        addedCharger?.chargerTypeId = 4
                    }
                    "VW" -> {
                        addedCharger?.chargerTypeId = 5
                    }
                }
            }

            // set current selected type in preferences
            Preferences.setLastSavedType(this, chargerPicker.getContentByCurrValue())

            addedCharger?.serialNo = serialEt.text.toString()
            // An empty SIM field leaves simNo as AddedChargerList starts it; addChargers turns a
            // null simNo into an empty string.
            if (simEt.text.toString().length > 0) addedCharger?.simNo = simEt.text.toString() else addedCharger?.simNo
            addedCharger?.pcbNo = pcbEt.text.toString()

            if (addedCharger != null) {
                // No duplicate check is made: adding the same values twice gives two entries, and
                // onChargerItemClick then matches both.
                if (listCharger != null) listCharger!!.add(addedCharger!!)
            }

            if (listCharger!!.size > 0) {
                Methods.hideKeyboard(this)

                // Moves to the pending list page and shows the add icon, which returns to the
                // form.
                updateFlipper(false, 2)
                findViewById<ImageView>(R.id.imageAddCharger).visibility = View.VISIBLE

                // Fields are cleared so the next entry starts blank. Clearing also runs the
                // TextWatchers, which do nothing on empty text.
                serialEt.text = null
                simEt.text = null
                pcbEt.text = null

                /* UPDATE PICKER VALUES */
                if (listCharge != null) {
                    if (listCharge!!.size > 0) {
                        chargerPicker.refreshByNewDisplayedValues(listCharge?.toTypedArray())
                        if (Preferences.getLastSavedType(this) != null) {
                            val position: Int? = listCharge?.indexOf(Preferences.getLastSavedType(this))
                            if (position != null) chargerPicker.setDisplayedValuesAndPickedIndex(listCharge?.toTypedArray(), position, true)
                        }
                    } else {
                        chargerPicker.refreshByNewDisplayedValues(listChargerType.toTypedArray() as Array<String?>)
                        if (Preferences.getLastSavedType(this) != null) {
                            val position: Int = listChargerType.indexOf(Preferences.getLastSavedType(this))
                            chargerPicker.setDisplayedValuesAndPickedIndex(listChargerType.toTypedArray() as Array<String?>, position, true)
                        }
                    }
                } else {
                    chargerPicker.refreshByNewDisplayedValues(listChargerType.toTypedArray() as Array<String?>)
                    if (Preferences.getLastSavedType(this) != null) {
                        val position: Int = listChargerType.indexOf(Preferences.getLastSavedType(this))
                        chargerPicker.setDisplayedValuesAndPickedIndex(listChargerType.toTypedArray() as Array<String?>, position, true)
                    }
                }

                // This runs after the branches above and re-applies the static listChargerType
                // with the saved type's index only when no server types are loaded.
                if (listCharge.isNullOrEmpty() && Preferences.getLastSavedType(this) != null) {
                    val position: Int = listChargerType.indexOf(Preferences.getLastSavedType(this))
                    chargerPicker.setDisplayedValuesAndPickedIndex(listChargerType.toTypedArray() as Array<String?>, position, true)
                }

                // The adapter is rebuilt on every add and given the whole listCharger. Its remove
                // clicks come back to onChargerItemClick with an AddedChargerList.
                chargerListAdapter = ChargerListRecyclerAdapter(this)
                recyclerChargers.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL))
                recyclerChargers.setLayoutManager(LinearLayoutManager(this,
                        LinearLayoutManager.VERTICAL, false))
                recyclerChargers.setAdapter(chargerListAdapter)
                chargerListAdapter?.updateList(listCharger!!)
            }

        } catch (e: java.lang.Exception) {
            // Any exception is only printed. Steps already done, such as saving the type or
            // appending to listCharger, are not undone.
            e.printStackTrace()
        }
    }

    /**
     * isFirst picks both the overlay and the request id: 100 for the first attempt, 101 for the
     * retry from onGetChargerTypeError.
     */
    private fun getChargerTypes(isFirst: Boolean) {
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            if (isFirst) layoutAvi.visibility = View.VISIBLE
            else layoutAvi.visibility = View.GONE
            // The loading overlay is shown only on the first call; the retry after an error runs
            // without it, under its own id.
            GetChargerTypeManager().getChargerTypes(this, this, if (isFirst) 100 else 101)
        } else {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()

            // without network fall back to the static charger types
            chargerPicker.refreshByNewDisplayedValues(listChargerType.toTypedArray() as Array<String?>)
            if (Preferences.getLastSavedType(this) != null) {
                val position: Int = listChargerType.indexOf(Preferences.getLastSavedType(this))
                chargerPicker.setDisplayedValuesAndPickedIndex(listChargerType.toTypedArray() as Array<String?>, position, true)
            }
        }
    }

    /**
     * Turns each pending entry into a PostAddChargerItem and sends them all in one request with id
     * 100, the same id retryAddChargers uses. onAddChargerSuccess tells the two apart only by
     * whether listChargersResponse is null.
     */
    private fun addChargers() {
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            // The overlay is shown before the list check, and only the manager's callbacks hide
            // it.
            layoutAvi.visibility = View.VISIBLE

            if (listCharger!!.size > 0) {
                val postAddCharger: PostAddCharger = PostAddCharger()

                for (list in listCharger!!) {
                    // A null simNo prints as the text null, which is replaced by an empty string
                    // so the request carries no SIM.
                    if (list.simNo.toString() == "null") list.simNo = ""
                    // Entries without a chargerTypeId give null here and are left out of the
                    // request. For example, three pending entries of which one lacks an id send
                    // two items.
                    val postAddChargerItem = list.chargerTypeId?.let {
                        PostAddChargerItem(list.simNo.toString(), list.pcbNo.toString(), list.serialNo.toString(), it)
                    }
                    if (postAddChargerItem != null) postAddCharger.add(postAddChargerItem)
                }

                AddChargerManager().addChargers(this, postAddCharger,this, 100)
            }

        } else {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Resends only the chargers the server marked with status false. They are taken from
     * listChargersResponse rather than listCharger, which was cleared after the first reply.
     */
    private fun retryAddChargers() {
        if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
            layoutAvi.visibility = View.VISIBLE

            if (listChargersResponse!!.size > 0) {
                val postAddCharger: PostAddCharger = PostAddCharger()
                for (list in listChargersResponse!!) {
                    if (!list.status) {
                        // An ICCID holding the text null is sent as an empty string, matching
                        // addChargers.
                        if (list.ICCID == "null") list.ICCID = ""
                        postAddCharger.add(PostAddChargerItem(list.ICCID, list.PCBSerialNumber, list.serial, list.typeId))
                    }
                }

                AddChargerManager().addChargers(this, postAddCharger,this, 100)
            }

        } else {
            Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts the camera preview and decoding
     */
    private fun initialize() {
        // The beep manager and the scanner view are made lazily. After stopScanPreview has nulled
        // the view, a new one replaces whatever the frame held, so the frame never holds two.
        if (beepManager == null)
            beepManager = BeepManager(this)

        if (barcodeView == null) {
            barcodeView = DecoratedBarcodeView(this)
            barcodeViewLayout.removeAllViews()
            barcodeViewLayout.addView(barcodeView)
        }

        // Reapplies currentFlashMode to the new view and to the flash icon.
        setFlash(currentFlashMode)
        scanBarcode()
    }

    /**
     * Start the preview and decoding
     */
    private fun scanBarcode() {
        // decodeSingle delivers at most one result to callback, so each rescan after an invalid
        // code goes through initialize again.
        if (barcodeView != null) {
            barcodeView?.resume()
            barcodeView?.decodeSingle(callback)
        }
    }

    /**
     * Callback for scanning
     */
    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            // A decoded result pauses and drops the scanner view at once, so the next code is read
            // only after initialize runs again.
            if (result.text != null) {
                if (barcodeView != null) barcodeView?.pause()
                stopScanPreview()

                var value: String? = null
                // Validation runs on the UI thread because it changes views and shows toasts.
                runOnUiThread {
                    beepManager?.playBeepSoundAndVibrate()
                    // The flags are tested in the order serial, SIM, PCB. An invalid code restarts
                    // the scanner with a toast and the page stays on the scanner; a valid one
                    // returns to the form and fills the field.
                    if (isSerial) {
                        value = result.result.text
                        // Serial codes that are longer than 12 characters, blank, or hold anything
                        // outside ASCII letters and digits are rejected. For example, AB-1234
                        // fails the character check.
                        if (value.toString().length > 12) {
                            initialize()
                            Toast.makeText(this@AddChargerActivity, getString(R.string.toast_add_charger_serial), Toast.LENGTH_SHORT).show()
                        } else if (isHaveSpecialChar(value.toString())) {
                            initialize()
                            Toast.makeText(this@AddChargerActivity, getString(R.string.invalid_serial_no), Toast.LENGTH_LONG).show()
                        } else {
                            updateFlipper(true, 0)
                            isSerial = false
                            // Filling the field runs its TextWatcher, which uppercases the text.
                            serialEt.text = Editable.Factory.getInstance().newEditable(value)

                        }

                    } else if (isSim) {
                        value = result.result.text
                        // A SIM code must be at most 20 characters and parse with toBigInteger:
                        // 12345678901234567890 passes, while 8944AB fails.
                        if (value.toString().length > 20) {
                            initialize()
                            Toast.makeText(this@AddChargerActivity, getString(R.string.toast_add_charger_sim), Toast.LENGTH_SHORT).show()
                        } else {
                            if (isStringInt(value.toString())) {
                                updateFlipper(true, 0)
                                isSim = false
                                simEt.text = Editable.Factory.getInstance().newEditable(value)
                            } else {
                                initialize()
                                Toast.makeText(this@AddChargerActivity, getString(R.string.toast_add_charger_invalid_sim), Toast.LENGTH_LONG).show()
                            }
                        }

                    } else if (isPCB) {
                        value = result.result.text
                        // PCB codes follow the same rules as serial codes.
                        if (value.toString().length > 12) {
                            initialize()
                            Toast.makeText(this@AddChargerActivity, getString(R.string.toast_add_charger_pcb), Toast.LENGTH_SHORT).show()
                        } else if (isHaveSpecialChar(value.toString())) {
                            initialize()
                            Toast.makeText(this@AddChargerActivity, getString(R.string.invalid_pcb_no), Toast.LENGTH_LONG).show()
                        } else {
                            updateFlipper(true, 0)
                            isPCB = false
                            pcbEt.text = Editable.Factory.getInstance().newEditable(value)
                        }
                    }

                }

            } else {
                // Only a toast is shown here; neither the page nor the scanner view is changed.
                Toast.makeText(this@AddChargerActivity, getString(R.string.pro_scanning_error), Toast.LENGTH_SHORT).show()
            }
        }
        override fun possibleResultPoints(resultPoints: List<ResultPoint>) {
            // No need
        }
    }

    /**
     * flashMode must be a valid index into FLASH_ICONS. The torch calls are skipped while no
     * scanner view exists, but the icon still changes.
     */
    private fun setFlash(flashMode: Int) {
        if (flashMode == 0) barcodeView?.setTorchOff() else barcodeView?.setTorchOn()
        flashButton.setImageResource(FLASH_ICONS[flashMode])
    }

    /**
     * Nulling the view marks that no scan runs: the flash button ignores taps, and initialize
     * builds a new view next time.
     */
    private fun stopScanPreview() {
        if (barcodeView != null) {
            barcodeView!!.pause()
            barcodeView = null
        }
    }

    /**
     * Runs on return from the app settings screen opened by the permission dialogs; the request
     * code is not checked. With the camera allowed and the scanner page showing, scanning
     * restarts; otherwise a toast appears and back handling runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (!Methods.checkCameraPermission(this)) {
            if (viewFlipperCharge.displayedChild == 1) initialize()
        } else {
            Toast.makeText(this, getString(R.string.app_permission_3_error), Toast.LENGTH_SHORT).show()
            onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // reqPermission only requests the camera, so this loop runs once for its result.
        for (permission in permissions) {
            // As elsewhere, a false check means the camera may be used. The scanner page opens and
            // any open permission dialog is closed.
            if (!Methods.checkCameraPermission(this)) {
                updateFlipper(false, 1);
                initialize()
                Methods.closeAlertMessageDialogPermission()
            } else {
                // A refusal clears the target flags, then offers a dialog whose positive button
                // opens this app's system settings page.
                isSerial = false; isSim = false; isPCB = false
                // When the system says no rationale should be shown, the dialog appears only if
                // the camera is still not granted. Otherwise the text prepared by reqPermission is
                // preferred over the plain camera string.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    message = getString(R.string.app_permission_3)
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        Methods.showMessageOKCancelWithCancelable(this, getString(R.string.app_settings),
                                message, false) { _, _ ->
                            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            val uri = Uri.fromParts("package", packageName, null)
                            intent.data = uri
                            startActivityForResult(intent, 0)
                        }
                } else {
                    var permissionMessage: String? = ""
                    if (message != null && !message.equals("", ignoreCase = true)) {
                        permissionMessage = message
                    } else if (Manifest.permission.CAMERA == permission) {
                        permissionMessage = getString(R.string.app_permission_3)
                    }

                    Methods.showMessageOKCancelWithCancelable(this, getString(R.string.app_settings),
                            permissionMessage, false) { _, _ ->
                        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", packageName, null)
                        intent.data = uri
                        startActivityForResult(intent, 0)
                    }
                }
            }
        }
    }

    /**
     * Request the camera permission
     */
    fun reqPermission(context: Activity) {
        // permissionsStorage collects the permissions still to be granted, and permissionsNeeded
        // the texts for those the system will not explain.
        val permissionsStorage: MutableList<String> = ArrayList()
        val permissionsNeeded: MutableList<String> = ArrayList()
        if (!addPermission(context, permissionsStorage, Manifest.permission.CAMERA)) permissionsNeeded.add(getString(R.string.app_permission_3))

        // With the camera not granted, the system dialog is always requested. When no rationale is
        // due, message is also built by joining the texts with commas and adding the hint to
        // enable the permission from settings.
        if (permissionsStorage.size > 0) {
            if (permissionsNeeded.size > 0) {
                // Need Rationale
                message = permissionsNeeded[0]
                for (i in 1 until permissionsNeeded.size) message += (", " + permissionsNeeded[i])
                message += " " + getString(R.string.app_permission_enable_from_settings)
                ActivityCompat.requestPermissions(this, permissionsStorage.toTypedArray(), REQUESTCAMERA)
                return
            }
            ActivityCompat.requestPermissions(this, permissionsStorage.toTypedArray(), REQUESTCAMERA)
            return
        } else {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                message = getString(R.string.app_permission_3)
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) Methods.showMessageOKCancelWithCancelable(this, getString(R.string.app_settings), message, false) { _, _ ->
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    startActivityForResult(intent, 0)
                }
            }
        }
    }

    /**
     * Returns true when the permission is granted, or when it is not granted but a rationale
     * should be shown. It returns false only when the permission is not granted and no rationale
     * is due. Any ungranted permission is added to permissionsList either way.
     */
    private fun addPermission(context: Activity, permissionsList: MutableList<String>,
                              permission: String): Boolean {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)

            // Check for Rationale outcome.
            if (!context.shouldShowRequestPermissionRationale(permission)) return false
        }
        return true
    }

    /**
     * Accepts any text BigInteger can parse, such as 0123 or -5. An empty string, or one with
     * letters, throws and gives false.
     */
    fun isStringInt(s: String): Boolean {
        return try {
            s.toBigInteger()
            true
        } catch (ex: NumberFormatException) {
            false
        }
    }

    /**
     * Returns true for null, blank, or any text with a character outside ASCII A to Z, a to z and
     * 0 to 9. The regex runs on the untrimmed string, so AB12 gives false but AB12 with a trailing
     * space gives true. Unlike the field InputFilter, accented letters count as special here.
     */
    fun isHaveSpecialChar(str: String?): Boolean {
        if (str != null) {
            val trim = str.trim { it <= ' ' }
            if (trim.isEmpty()) {
                return true
            } else {
                val pattern = "[^A-Za-z0-9]"
                val r = Pattern.compile(pattern)

                val m = r.matcher(str)
                return m.find()
            }
        } else {
            return true
        }
    }

    /**
     * isBack picks the slide direction: forward moves slide the new page in from the right, back
     * moves from the left.
     */
    private fun updateFlipper(isBack: Boolean, position: Int) {
        if (!isBack) {
            viewFlipperCharge.inAnimation = Animations.inFromRightAnimation()
            viewFlipperCharge.outAnimation = Animations.outToLeftAnimation()
        } else {
            viewFlipperCharge.inAnimation = Animations.inFromLeftAnimation()
            viewFlipperCharge.outAnimation = Animations.outToRightAnimation()
        }
        viewFlipperCharge.displayedChild = position
    }

    /**
     * Pairs with onPause. Leaving the scanner page stops the camera, and returning restarts it
     * through initialize unless isScanSerialShown is set.
     */
    override fun onResume() {
        super.onResume()
        if (viewFlipperCharge.getDisplayedChild() == 1) {
            if (isScanSerialShown) { stopScanPreview()
            } else { initialize() }
        }
    }

    override fun onPause() {
        super.onPause()
        if (viewFlipperCharge.getDisplayedChild() == 1) { stopScanPreview() }
    }

    /**
     * What back does depends on whether pending entries exist and on which page is shown.
     */
    override fun onBackPressed() {
        Methods.hideKeyboard(this)

        if (listCharger!!.size > 0) {
            // On the form with pending entries, back clears the fields and returns to the pending
            // list instead of leaving the screen.
            if (viewFlipperCharge.getDisplayedChild() == 0) {

                serialEt.text = null
                simEt.text = null
                pcbEt.text = null

                /* UPDATE PICKER VALUES */
                if (listCharge != null) {
                    if (listCharge!!.size > 0) {
                        chargerPicker.refreshByNewDisplayedValues(listCharge?.toTypedArray())
                        if (Preferences.getLastSavedType(this) != null) {
                            val position: Int? = listCharge?.indexOf(Preferences.getLastSavedType(this))
                            if (position != null) chargerPicker.setDisplayedValuesAndPickedIndex(listCharge?.toTypedArray(), position, true)
                        }
                    } else {
                        chargerPicker.refreshByNewDisplayedValues(listChargerType.toTypedArray() as Array<String?>)
                        if (Preferences.getLastSavedType(this) != null) {
                            val position: Int = listChargerType.indexOf(Preferences.getLastSavedType(this))
                            chargerPicker.setDisplayedValuesAndPickedIndex(listChargerType.toTypedArray() as Array<String?>, position, true)
                        }
                    }
                } else {
                    chargerPicker.refreshByNewDisplayedValues(listChargerType.toTypedArray() as Array<String?>)
                    if (Preferences.getLastSavedType(this) != null) {
                        val position: Int = listChargerType.indexOf(Preferences.getLastSavedType(this))
                        chargerPicker.setDisplayedValuesAndPickedIndex(listChargerType.toTypedArray() as Array<String?>, position, true)
                    }
                }

                // The existing adapter is refreshed; it exists because listCharger only gains
                // entries through addToList, which creates it.
                chargerListAdapter?.updateList(listCharger!!)

                updateFlipper(false, 2)
                findViewById<ImageView>(R.id.imageAddCharger).visibility = View.VISIBLE

            } else if (viewFlipperCharge.getDisplayedChild() == 1) {
                stopScanPreview()
                updateFlipper(true, 0)

            } else if (viewFlipperCharge.getDisplayedChild() == 2) {
                // Leaving the pending list asks first, and a yes drops every pending entry.
                Methods.showAlertWithOkCancel(this, null,
                        getString(R.string.add_charger_alert_desc), getString(R.string.app_yes), getString(R.string.app_no), false, { dialog, which ->
                    updateFlipper(true, 0)
                    findViewById<ImageView>(R.id.imageAddCharger).visibility = View.INVISIBLE

                    listCharger?.clear()
                    isFailed = false
                    dialog.dismiss()
                }, { dialog, which -> dialog.dismiss() })
            }

        } else {
            // With no pending entries, back from the scanner clears the target flags so a later
            // scan does not fill a stale field.
            if (viewFlipperCharge.getDisplayedChild() == 1) {
                isSerial = false
                isSim = false
                isPCB = false

                stopScanPreview()
                updateFlipper(true, 0)

            } else if (viewFlipperCharge.getDisplayedChild() == 3) {
                // On the results page, back asks before discarding results only while some charger
                // failed; otherwise it closes the screen.
                if (isFailed) {
                    Methods.showAlertWithOkCancel(this, null,
                            getString(R.string.add_charger_alert_remove_failed_desc), getString(R.string.app_yes), getString(R.string.app_no), false, { dialog, which ->
                        this.isFailed = false
                        updateFlipper(true, 0)

                        findViewById<ImageView>(R.id.imageAddCharger).visibility = View.INVISIBLE

                        listChargersResponse?.clear()
                        listChargersResponse = null

                        listCharger?.clear()

                        dialog.dismiss()
                    }, { dialog, which -> dialog.dismiss() })
                } else {
                    finish()
                    overridePendingTransition(R.anim.left_in, R.anim.right_out)
                }

            } else {
                finish()
                overridePendingTransition(R.anim.left_in, R.anim.right_out)
            }
        }
    }

    /**
     * Looks for a pending entry equal in all five fields, and each match opens its own
     * confirmation. Removing the only entry clears the list and returns to the form; otherwise the
     * clicked entry is removed and the list redrawn.
     */
    override fun onChargerItemClick(addedChargers: AddedChargerList) {
        for (list in listCharger!!) {
            if (list.chargerType == addedChargers?.chargerType && list.chargerTypeId == addedChargers?.chargerTypeId
                && list.serialNo == addedChargers?.serialNo && list.simNo == addedChargers?.simNo && list.pcbNo == addedChargers?.pcbNo) {
                Methods.showAlertWithOkCancel(this, null,
                        getString(R.string.add_charger_alert_remove_desc), getString(R.string.app_yes), getString(R.string.app_no), false, { dialog, which ->

                    if (listCharger?.size == 1) {
                        updateFlipper(true, 0)

                        findViewById<ImageView>(R.id.imageAddCharger).visibility = View.INVISIBLE
                        listCharger?.clear()

                        dialog.dismiss()
                    } else {
                        if (addedChargers != null) listCharger!!.remove(addedChargers)
                        chargerListAdapter?.updateList(listCharger!!)
                    }

                }, { dialog, which -> dialog.dismiss() })
            }
        }
    }

    /**
     * The server's order of types becomes the picker order. The Data list is kept so addToList can
     * look up each name's id.
     */
    override fun onGetChargerTypeSuccess(chargerList: List<Data>, id: Int) {
        layoutAvi.visibility = View.GONE

        listChargerTypeServer = chargerList
        listCharge = ArrayList()
        for(data in chargerList) {
            listCharge?.add(data.type)
        }

        chargerPicker.refreshByNewDisplayedValues(listCharge?.toTypedArray())
        if (Preferences.getLastSavedType(this) != null) {
            val position = listCharge?.indexOf(Preferences.getLastSavedType(this))
           if (position != null) chargerPicker.setDisplayedValuesAndPickedIndex(listCharge?.toTypedArray(), position, true)
        }
    }

    /**
     * Each request error resets the picker to the static names, so an error after the retry still
     * leaves usable types. The retry itself happens once, since a failing id 101 does not ask
     * again.
     */
    override fun onGetChargerTypeError(error: String, id: Int) {
        layoutAvi.visibility = View.GONE

        // An error of the first request asks for the types once more without the overlay;
        // offline, getChargerTypes falls back to the static list instead.
        if (id == 100) getChargerTypes(false)

        // if charger api error initially set static values
        chargerPicker.refreshByNewDisplayedValues(listChargerType.toTypedArray() as Array<String?>)
        if (Preferences.getLastSavedType(this) != null) {
            val position: Int = listChargerType.indexOf(Preferences.getLastSavedType(this))
            chargerPicker.setDisplayedValuesAndPickedIndex(listChargerType.toTypedArray() as Array<String?>, position, true)
        }
    }

    /**
     * Handles both a first reply and a retry reply, told apart by whether listChargersResponse is
     * null. An empty first reply changes nothing beyond hiding the overlay.
     */
    override fun onAddChargerSuccess(addedChargerList: List<AddChargerData>, id: Int) {
        layoutAvi.visibility = View.GONE

        if (listChargersResponse != null) {
            if (listChargersResponse!!.size > 0) {

                findViewById<ImageView>(R.id.imageAddCharger).visibility = View.INVISIBLE

                // A retry reply is merged by matching ICCID, PCB number, serial and type id. A
                // matching entry takes the server's status, so a charger that now succeeded turns
                // true.
                for (list in listChargersResponse!!) {
                    for (resList in addedChargerList) {
                        if (list.ICCID == resList.ICCID && list.PCBSerialNumber == resList.PCBSerialNumber
                                && list.serial == resList.serial && list.typeId == resList.typeId) {
                            if (list.status == resList.status) isFailed = true
                            else list.status = resList.status
                        }
                    }
                }

                // The failure flag and count are rebuilt from the merged list, so the flag set
                // during matching does not carry over.
                val total: Int? = listChargersResponse?.size
                var failedCount: Int = 0
                isFailed = false

                for (list in listChargersResponse!!) {
                    if (!list.status) {
                        failedCount++
                        isFailed = true
                    }
                }

                // The failure text gets the total where it has ** and the failed count where it
                // has a single *, in that order. With total 5 and 2 failed, replacing * first
                // would turn ** into 22 and the total would be lost.
                if (isFailed) {
                    var message: String = getString(R.string.alert_add_charger_desc_failed)

                    //*** NO OF CHARGERS ***//
                    message = message.replace("**", "$total")

                    //*** NO OF FAILED CHARGERS ***//
                    message = message.replace("*", "$failedCount")

                    buttonRetry.text = resources.getString(R.string.app_retry)
                    Methods.showAlertMessage(this, getString(R.string.app_oops),
                            getString(R.string.app_ok), message) {
		                       dialog, which -> dialog.dismiss()
                    }
                } else {
                    // All chargers succeeded, so the button closes the screen and the text gets
                    // only the total.
                    buttonRetry.text = resources.getString(R.string.proc_done)
                    var message: String = getString(R.string.alert_add_charger_desc_success)

                    //*** NO OF CHARGERS ***//
                    message = message.replace("*", "$total")

                    Methods.showAlertMessage(this, getString(R.string.app_success),
                            getString(R.string.app_ok), message) { dialog, which ->
                        dialog.dismiss()
                    }
                }

                // The results adapter was created on the first reply and is only refreshed here.
                responseChargerListAdapter?.updateList(listChargersResponse!!)
            }
        } else {
            // First reply: the results are copied into a mutable list, which retries and removals
            // later change.
            if (addedChargerList.isNotEmpty()) {
                listChargersResponse = addedChargerList.toMutableList()
                var failedCount = 0
                for (list in addedChargerList) {
                    if (!list.status) {
                        failedCount++
                        isFailed = true
                    }
                }
                val total = listChargersResponse?.size

                if (isFailed) {
                    buttonRetry.text = resources.getString(R.string.app_retry)
                    var message = getString(R.string.alert_add_charger_desc_failed)

                    //*** NO OF CHARGERS ***//
                    message = message.replace("**", "$total")

                    //*** NO OF FAILED CHARGERS ***//
                    message = message.replace("*", "$failedCount")

                    Methods.showAlertMessage(this, getString(R.string.app_oops), getString(R.string.app_ok), message) { dialog, which -> dialog.dismiss() }
                } else {
                    var message = getString(R.string.alert_add_charger_desc_success)

                    //*** NO OF CHARGERS ***//
                    message = message.replace("*", "$total")

                    buttonRetry.text = resources.getString(R.string.proc_done)
                    Methods.showAlertMessage(this, getString(R.string.app_success), getString(R.string.app_ok), message) { dialog, which -> dialog.dismiss() }
                }

                // The results list, its adapter and its divider are set up here, once per first
                // reply.
                responseChargerListAdapter = ResponseAddChargerListAdapter(this)
                recyclerChargersList.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL))
                recyclerChargersList.setLayoutManager(LinearLayoutManager(this,
                        LinearLayoutManager.VERTICAL, false))
                recyclerChargersList.setAdapter(responseChargerListAdapter)
                responseChargerListAdapter?.updateList(listChargersResponse!!)

                updateFlipper(false, 3)

                findViewById<ImageView>(R.id.imageAddCharger).visibility = View.INVISIBLE

                // Pending entries are dropped because they now live in listChargersResponse. Back
                // on the results page therefore takes the branch for no pending entries.
                listCharger?.clear()
            }
        }
    }

    /**
     * Only the overlay is hidden: no message is shown and no list changes, so the same data can be
     * submitted again.
     */
    override fun onAddChargerError(error: String, id: Int) {
        layoutAvi.visibility = View.GONE
    }

    /**
     * Only a failed result (status false) equal in type id, ICCID, PCB number and serial can be
     * removed. After removal, an empty list resets the screen to the form, while a non-empty one
     * recomputes isFailed and sets the button to retry or done.
     */
    override fun onChargerItemClick(addedChargers: AddChargerData) {
        for (list in listChargersResponse!!) {
            if (addedChargers != null && list.typeId == addedChargers.typeId
                && list.ICCID == addedChargers.ICCID && list.PCBSerialNumber == addedChargers.PCBSerialNumber
                && list.serial == addedChargers.serial && !list.status) {
                Methods.showAlertWithOkCancel(this, null, getString(R.string.add_charger_alert_remove_desc),
                    getString(R.string.app_yes), getString(R.string.app_no), false, { dialog, which ->

                    listChargersResponse!!.remove(addedChargers)

                    responseChargerListAdapter?.updateList(listChargersResponse!!)
                    dialog.dismiss()

                    if (listChargersResponse!!.size == 0) {
                        this.isFailed = false
                        updateFlipper(true, 0)

                        findViewById<ImageView>(R.id.imageAddCharger).visibility = View.INVISIBLE
                        listChargersResponse?.clear()
                        listChargersResponse = null

                        listCharger?.clear()
                    } else {
                        isFailed = false
                        for (item in listChargersResponse!!) {
                            if (!item.status) { this.isFailed = true }
                        }

                        if (isFailed) { buttonRetry.text = resources.getString(R.string.app_retry)
                        } else { buttonRetry.text = resources.getString(R.string.proc_done) }
                    }
                }, { dialog, which -> dialog.dismiss() })
            }
        }
    }

    companion object {
        /**
         * Static fallback type names shared by all instances. addToList maps them to ids 1 to 5 by
         * this order when no server types are loaded.
         */
        var listChargerType: MutableList<String> = mutableListOf("MC", "HMC", "HC", "VP", "VW")
        /**
         * Indexed by currentFlashMode; index 0 is the torch-off icon.
         */
        private val FLASH_ICONS = intArrayOf(R.drawable.flash_off_ic, R.drawable.flash_ic)
    }

}
