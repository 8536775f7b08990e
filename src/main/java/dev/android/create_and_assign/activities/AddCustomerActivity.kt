/*
 * Lets the user search customers by name or by mobile number, pick one, then load and pick one of
 * that customer's leads, and hands both back to the caller as an activity result. Each edit of the
 * search box sends a request through a new CustomerListManager; its callbacks sendList and
 * gotEmptyList fill or blank the customer RecyclerView. Tapping a customer switches to the lead
 * panel, where taps on the arrow frame fetch leads through the manager and then open or close the
 * list. The lead callbacks and the arrow handler share the flags callLead, arrowClick, notFound
 * and the tap counter mcount, which showLeadList reads to choose what to show. Picking a lead sets
 * setButton, the flag Continue checks before returning a result; Cancel and Back both ask for
 * confirmation first.
 */
package dev.android.create_and_assign.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.quanetro.apputils.EditTextNormal
import co.quanetro.apputils.Methods
import co.quanetro.apputils.Network

import com.quanetro.procedures.utilities.TextViewNormal

import dev.android.create_and_assign.R
import dev.android.create_and_assign.adapters.CustomerListAdapter
import dev.android.create_and_assign.adapters.LeadListAdapter
import dev.android.create_and_assign.managers.CustomerListManager
import dev.android.create_and_assign.models.CustomerModel
import dev.android.create_and_assign.models.LeadListDataModel
import dev.android.create_and_assign.models.PostCustomerSearch
import dev.android.create_and_assign.restservices.RestClient

import java.util.Objects

class AddCustomerActivity : AppCompatActivity(), CustomerListAdapter.ItemClickListener,
    CustomerListManager.ListListener,
    LeadListAdapter.LeadItemClickListener,
    CustomerListManager.LeadListListener, LeadListAdapter.OnLeadWrongListener {
    /**
     * Latest customer results shown for the current search text; emptied on every text change and
     * by gotEmptyList, and read when the info box closes to decide whether to show the list again.
     */
    private var customerList: List<CustomerModel> = ArrayList()
    /**
     * Empty list given to the adapter at creation only; results later reach the adapter through
     * updateList.
     */
    private val list2: List<CustomerModel> = ArrayList()
    private lateinit var adapter: CustomerListAdapter
    /**
     * Length of the search text at the last search, used to pick which keystrokes raise the
     * offline toast.
     */
    private var counter = 0
    private var isRTL = false
    private lateinit var divider: DividerItemDecoration
    /**
     * Set by onLeadItemClick and returned as "LeadDetails"; Continue only reads it after setButton
     * is true, which onLeadItemClick sets at the same time.
     */
    lateinit var leadSent: LeadListDataModel
    /**
     * Set when a customer row is tapped and returned as "CustomerDetails".
     */
    lateinit var customerSent: CustomerModel
    var textHeading: TextViewNormal? = null
    var toolBarHeading: TextViewNormal? = null
    /**
     * False only when the latest edit replaced exactly 30 characters; in name mode that edit
     * starts no search.
     */
    var limitCheck = true
    /**
     * Gate for Continue: true only after a lead is picked, false again after the lead is cancelled
     * or the customer is closed.
     */
    var setButton = false
    /**
     * True after a search came back empty for non-empty text; tells showCharacterLimitInfo whether
     * to swap the info box with the error text or with the result list.
     */
    var isEmptyList = false
    /**
     * Tap counter whose parity drives showLeadList: odd opens the lead list, even closes it. The
     * lead callbacks set it to 1 or 0 so the next redraw starts in a known state.
     */
    private var mcount: Int = 0
    /**
     * Copy of the last non-empty lead list, cleared when the lead or the customer is dropped.
     */
    private var ldListTemp: MutableList<LeadListDataModel>? = null
    /**
     * True when the next arrow tap must fetch the lead list from the server instead of only
     * toggling it.
     */
    var callLead = false
    /**
     * True when the next arrow tap should only open or close the list that is already loaded.
     */
    var arrowClick = false
    /**
     * True when the last lead request returned nothing, so showLeadList toggles the not-found text
     * instead of the list.
     */
    var notFound = false
    /**
     * Customer id from the last tapped customer, used by the arrow handler when it fetches leads.
     */
    lateinit var custId: Number
    override fun onCreate(savedInstanceState: Bundle?) {
        // Every setup step runs inside this try, so an exception is only logged and the steps
        // after it are skipped, leaving the screen partly wired.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_add_customer)
            isRTL = Methods.isRTL(this)
            // Chooses the back-arrow drawable by layout direction so the arrow points outward in
            // both RTL and LTR.
            if (isRTL) {
                (findViewById<View>(R.id.imageLeft) as ImageView).setImageDrawable(
                    getDrawable(
                        R.drawable.arrow_next
                    )
                )
            } else {
                (findViewById<View>(R.id.imageLeft) as ImageView).setImageDrawable(
                    getDrawable(
                        R.drawable.arrow_pre
                    )
                )
            }
            // Tapping the customer panel closes the character-limit info box.
            findViewById<View>(R.id.rlfocustomer).setOnClickListener { closeInfoBox() }
            textHeading = findViewById(R.id.txtHeadingJCB)
            textHeading!!.setText(getText(R.string.add_custome))
            (findViewById<View>(R.id.layoutLeft) as LinearLayout).setOnClickListener { onClickCancel() }
            (findViewById<View>(R.id.btnByName) as RadioButton).isChecked = true
            (findViewById<View>(R.id.btnByMobile) as RadioButton).alpha = 0.48f
            (findViewById<View>(R.id.btnByName) as RadioButton).alpha = 1.0f
            // Loads from the app's assets; a missing file throws, which the surrounding catch only
            // logs.
            val font = Typeface.createFromAsset(assets, "fonts/GothamRnd-Book.ttf")
            (findViewById<View>(R.id.btnByName) as RadioButton).typeface = font
            (findViewById<View>(R.id.btnByMobile) as RadioButton).typeface = font
            // No lead list is open yet, so the arrow parity starts even.
            mcount = 0
            (findViewById<View>(R.id.button_continue) as com.quanetro.procedures.utilities.TextViewNormal).isClickable = false
            // Keeps any filters already on the field and appends a 30-character limit; for
            // example, one existing filter gives a two-slot array with the old filter at index 0
            // and the new limit at index 1.
            val filterArray = (findViewById<View>(R.id.edtSearch) as EditTextNormal).filters
            val filterArrayTemp = arrayOfNulls<InputFilter.LengthFilter>(1)

            filterArrayTemp[0] = InputFilter.LengthFilter(30)
            val filters: Array<InputFilter> = Array(
                filterArray.size + filterArrayTemp.size
            ) {
                // Indices below the old size copy existing filters; the rest come from the new
                // array, which always has its one slot filled.
                if (it < filterArray.size)
                    filterArray[it]
                else
                    filterArrayTemp[it - filterArray.size]!!
            }

            (findViewById<View>(R.id.edtSearch) as EditTextNormal).filters = filters
            (findViewById<View>(R.id.btnByName) as RadioButton).setOnClickListener { emptySearchBox() }
            (findViewById<View>(R.id.btnByMobile) as RadioButton).setOnClickListener { emptySearchBox() }
            (findViewById<View>(R.id.button_cancel) as com.quanetro.procedures.utilities.TextViewNormal).setOnClickListener { onClickCancel() }
            (findViewById<View>(R.id.button_continue) as com.quanetro.procedures.utilities.TextViewNormal).setOnClickListener { onClickContinue() }
            (findViewById<View>(R.id.image_close_customer_info) as ImageView).setOnClickListener { onClickCustomerClose() }
            (findViewById<View>(R.id.rvCustList) as RecyclerView).layoutManager =
                LinearLayoutManager(this)
            adapter = CustomerListAdapter(list2, this)
            divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            divider.setDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.line_1
                )!!
            )
            (findViewById<View>(R.id.rvCustList) as RecyclerView).addItemDecoration(divider)
            (findViewById<View>(R.id.rvCustList) as RecyclerView).adapter = adapter
            (findViewById<View>(R.id.edtSearch) as EditTextNormal).addTextChangedListener(object :
                TextWatcher {
                // Nothing to do before the change; searching happens in onTextChanged.
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                // Runs on every edit and decides whether this text should trigger a customer
                // search.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Debug logging of the edit's replaced count, inserted count and new length.
                    Log.e("beforevalue", before.toString())
                    Log.e("countvalue", count.toString())
                    Log.e("length", s?.length.toString())

                    // before counts the characters this edit replaced, so typing one letter gives
                    // before 0 and limitCheck true.
                    limitCheck = before != 30


                    // Forgets old results so the info box cannot bring back a list for earlier
                    // text.
                    customerList = ArrayList()
                    // An empty box hides both the list and the error text and sends no request.
                    if (s.isNullOrEmpty()) {
                        (findViewById<View>(R.id.rvCustList) as RecyclerView).visibility = View.GONE
                        (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility = View.GONE
                    } else {
                        // Mobile searches need at least 4 characters; shorter input only hides the
                        // list and the error.
                        if ((findViewById<View>(R.id.btnByMobile) as RadioButton).isChecked) {
                            if (s.length >= 4) {
                                (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                                    View.GONE
                                showList()
                            } else {
                                (findViewById<View>(R.id.rvCustList) as RecyclerView).visibility =
                                    View.GONE
                                (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                                    View.GONE
                            }
                        } else {
                            // Name searches run from the first character unless this edit replaced
                            // exactly 30 characters.
                            if (limitCheck) {
                                (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                                    View.GONE
                                showList()
                            }
                        }
                    }
                }

                // Nothing to do after the change; searching happens in onTextChanged.
                override fun afterTextChanged(s: Editable) {}
            })
            (findViewById<View>(R.id.errinfoiv) as ImageView).setOnClickListener { showCharacterLimitInfo() }
            (findViewById<View>(R.id.image_close_lead) as ImageView).setOnClickListener { onClickCancelLead() }
            (findViewById<View>(R.id.frame_layout_down_arrow) as FrameLayout).setOnClickListener {
                // Counted before any branch, so each tap flips the parity that showLeadList reads.
                mcount++
                if (callLead) {
                    // The fetch runs only when both network checks pass; otherwise callLead stays
                    // true and the next tap retries.
                    if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
                        (findViewById<View>(R.id.image_arrow) as ImageView).setImageResource(
                            R.drawable.select_lead_down_arrow
                        )
                        // Shows the loader and sends the lead request; clearing callLead right
                        // after keeps later taps from refetching until a callback or cancel sets
                        // it again.
                        getLeadList(custId)
                        callLead = false
                    } else {
                        // Resets the parity so the retry after the offline toast starts from the
                        // same state as a first tap.
                        mcount = 0
                        Toast.makeText(
                            this,
                            co.quanetro.apputils.R.string.no_internet,
                            Toast.LENGTH_SHORT
                        ).show()
                        (findViewById<View>(R.id.image_arrow) as ImageView).setImageResource(R.drawable.redo_alt)
                        (findViewById<View>(R.id.relative_layout_some_error) as RelativeLayout).visibility =
                            View.GONE
                        // After switching the arrow to the redo icon, mirrors it for a Hebrew
                        // language code.
                        checkRefreshRotation()
                    }
                }
                // Set only once leads or a not-found result are in, so a tap that just started a
                // fetch does not toggle anything yet.
                if (arrowClick) {
                    showLeadList()
                }
            }
        } catch (ex: Exception) {
            // Logs the setup failure under the class tag.
            Log.e(clasname, ex.toString())
        }
    }

    /**
     * Hides the info box and restores what it covered: the result list if there are results, or
     * the error text if there are none.
     */
    private fun closeInfoBox() {

        (findViewById<View>(R.id.errInfoText) as LinearLayout).visibility = View.GONE
        // With an empty search box nothing is restored, matching the hidden state set on empty
        // text.
        if (!(findViewById<View>(R.id.edtSearch) as co.quanetro.apputils.EditTextNormal).text
                .isNullOrEmpty()
        ) {
            if (customerList.isNotEmpty()) {
                (findViewById<View>(R.id.rvCustList) as RecyclerView).visibility = View.VISIBLE
            } else {
                (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                    View.VISIBLE
            }
        }
    }
    /**
     * Hides the info icon, the info box and the error text together.
     */
    private fun removeErrorText(){
        (findViewById<View>(R.id.errinfoiv) as ImageView).visibility = View.GONE
        (findViewById<View>(R.id.errInfoText) as LinearLayout).visibility = View.GONE
        (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility = View.GONE
    }
    /**
     * Toggles the character-limit info box, which takes the place of the result list or the error
     * text while it is open.
     */
    private fun showCharacterLimitInfo() {
        // Closes the keyboard first so the box is not covered.
        hideKeyboard(this)
        // Opening: hides whichever of the error text or the list is on screen, chosen by
        // isEmptyList.
        if ((findViewById<View>(R.id.errInfoText) as LinearLayout).visibility == View.GONE) {
            if (isEmptyList) {
                (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                    View.GONE
            } else {
                (findViewById<View>(R.id.rvCustList) as RecyclerView).visibility = View.GONE
            }
            (findViewById<View>(R.id.errInfoText) as LinearLayout).visibility = View.VISIBLE
        } else {
            // Closing: shows the error text again for an empty result, or the list when results
            // exist.
            if (isEmptyList) {
                (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                    View.VISIBLE
            } else {
                if (customerList.isNotEmpty()) {
                    (findViewById<View>(R.id.rvCustList) as RecyclerView).visibility = View.VISIBLE
                    // Reloads the stored results into the adapter; customerList holds a mutable
                    // list whenever it is non-empty, so the cast holds.
                    adapter.updateList(customerList as MutableList<CustomerModel>)
                }
            }
            (findViewById<View>(R.id.errInfoText) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * Runs when the search mode changes or the customer is closed: clears the box and its state,
     * then sets up the field for the checked mode.
     */
    private fun emptySearchBox() {
        (findViewById<View>(R.id.errInfoText) as LinearLayout).visibility = View.GONE
        // Setting the text to "" fires onTextChanged, which also hides the list.
        if (!(findViewById<View>(R.id.edtSearch) as EditTextNormal).text
                .isNullOrEmpty()
        ) {
            (findViewById<View>(R.id.edtSearch) as EditTextNormal).setText("")
            (findViewById<View>(R.id.rvCustList) as RecyclerView).visibility = View.GONE
            (findViewById<View>(R.id.errinfoiv) as ImageView).visibility = View.VISIBLE
            (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility = View.GONE
            // Resets the empty-result flag and the length counter along with the text.
            isEmptyList = false
            counter = 0
        }
        // Name mode allows 30 characters of plain text; mobile mode allows 13 with a phone keypad.
        // The checked button is shown at full opacity and the other dimmed. This replaces the
        // whole filter array, so the filters combined in onCreate are not kept.
        if ((findViewById<View>(R.id.btnByName) as RadioButton).isChecked) {
            (findViewById<View>(R.id.btnByMobile) as RadioButton).alpha = 0.48f
            (findViewById<View>(R.id.btnByName) as RadioButton).alpha = 1.0f
            (findViewById<View>(R.id.edtSearch) as EditTextNormal).filters =
                arrayOf(InputFilter.LengthFilter(30))
            (findViewById<View>(R.id.edtSearch) as EditTextNormal).hint = getText(R.string.search_by_n)
            (findViewById<View>(R.id.edtSearch) as EditTextNormal).inputType = InputType.TYPE_CLASS_TEXT
        } else {
            (findViewById<View>(R.id.btnByName) as RadioButton).alpha = 0.48f
            (findViewById<View>(R.id.btnByMobile) as RadioButton).alpha = 1.0f
            (findViewById<View>(R.id.edtSearch) as EditTextNormal).filters =
                arrayOf(InputFilter.LengthFilter(13))
            (findViewById<View>(R.id.edtSearch) as EditTextNormal).hint = getText(R.string.search_by_p)
            (findViewById<View>(R.id.edtSearch) as EditTextNormal).inputType = InputType.TYPE_CLASS_PHONE
        }
    }

    /**
     * Builds the request from the checked mode and the current text and sends it when online.
     */
    private fun showList() {
        (findViewById<View>(R.id.errInfoText) as LinearLayout).visibility = View.GONE
        // Criteria code: 1 for name, 2 for mobile.
        var searchCriteria = 1
        if ((findViewById<View>(R.id.btnByName) as RadioButton).isChecked) {
            searchCriteria = 1
        } else {
            searchCriteria = 2
        }
        // Stays empty when the box is empty, and counter then keeps its previous value.
        var searchData = ""
        if (!(findViewById<View>(R.id.edtSearch) as co.quanetro.apputils.EditTextNormal)
                .text.isNullOrEmpty()
        ) {
            searchData =
                (findViewById<View>(R.id.edtSearch) as co.quanetro.apputils.EditTextNormal)
                    .text.toString()
            // Remembered so the offline branch can decide on its toast.
            counter = searchData.length
            Log.e("countvalue : ", counter.toString())
        }
        // Request body with the criteria code and the raw search text.
        val search = PostCustomerSearch(searchCriteria, searchData)
        // Mobile needs 4 or more characters and the network enabled; name needs only the network.
        // Each call uses a new manager with this activity as context and listener.
        if (
            searchCriteria == 2 && (searchData.length >= 4) &&
            Network.isNetworkEnabled(this)
        ) {
            // Results come back through sendList or gotEmptyList.
            CustomerListManager().showList(this, this, search)
        } else if (
            searchCriteria == 1 &&
            Network.isNetworkEnabled(this)
        ) CustomerListManager().showList(this, this, search)
        else {
            // Offline notice is shown only at certain text lengths, not on every keystroke
            if (!Network.isNetworkEnabled(this) && (findViewById<View>(R.id.btnByName) as RadioButton).isChecked &&
                (counter == 1 || counter == 6 || counter == 11 || counter == 16 || counter == 21 || counter == 26 || counter == 30)
            ) Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            else if (!Network.isNetworkEnabled(this) && (findViewById<View>(R.id.btnByMobile) as RadioButton).isChecked &&
                (counter == 4 || counter == 9 || counter == 13)
            ) Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a non-empty result list for non-empty search text, or hides the error and info views;
     * a result that arrives after the box was cleared is therefore not shown.
     */
    private fun makeList(list2: MutableList<CustomerModel>) {
        // Any exception while updating the views is only logged.
        try {
            if (!(findViewById<View>(R.id.edtSearch) as co.quanetro.apputils.EditTextNormal)
                    .text.isNullOrEmpty() && list2.isNotEmpty()
            ) {
                // Clears the selection first so a highlighted row cannot carry over to the new
                // results.
                adapter.clearSelection()
                (findViewById<View>(R.id.rvCustList) as RecyclerView).visibility = View.VISIBLE
                (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                    View.GONE
                (findViewById<View>(R.id.errInfoText) as LinearLayout).visibility = View.GONE
                // Kept so the info box can restore this list later.
                customerList = list2
                // Hands the new results to the adapter.
                adapter.updateList(list2)
                // Results exist, so closing the info box restores the list rather than the error
                // text.
                isEmptyList = false
            } else {
                (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                    View.GONE
                (findViewById<View>(R.id.errInfoText) as LinearLayout).visibility = View.GONE
            }
        } catch (e: Exception) {
            // Logs the failure under the class tag.
            Log.e(clasname, e.toString())
        }
    }

    /**
     * Asks for confirmation before leaving; the dialog cannot be dismissed by tapping outside, Yes
     * closes with no result set and No only closes the dialog.
     */
    private fun onClickCancel() {
        val builder = AlertDialog.Builder(this, R.style.AlertTheme)
        builder.setTitle(getString(R.string.caa_confirm_submission))
            .setMessage(getString(R.string.caa_continue_dialog))
            .setCancelable(false).setPositiveButton(
                getString(R.string.caa_yes)
            ) { _, _ -> closeScreenLeft() }
            .setNegativeButton(getString(R.string.caa_no)) { dialog, _ -> dialog.cancel() }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Closes after a successful pick using the right-in / left-out transition.
     */
    private fun closeScreen() {
        finish()
        overridePendingTransition(R.anim.right_in, R.anim.left_out)
    }

    /**
     * Closes after a cancel using the mirrored left-in / right-out transition.
     */
    private fun closeScreenLeft() {
        finish()
        overridePendingTransition(R.anim.left_in, R.anim.right_out)
    }

    /**
     * Does nothing until a lead is picked; then, when both network checks pass, returns the
     * customer and lead as extras with RESULT_OK, otherwise it shows the offline toast and stays
     * on screen.
     */
    private fun onClickContinue() {
        if (setButton) {
            if (Network.isNetworkEnabled(this) && Network.isNetworkAvailable(this)) {
                val restartIntent = Intent()
                restartIntent.putExtra("CustomerDetails", customerSent)
                restartIntent.putExtra("LeadDetails", leadSent)
                setResult(Activity.RESULT_OK, restartIntent)
                closeScreen()
            } else {
                Toast.makeText(
                    this,
                    co.quanetro.apputils.R.string.no_internet,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Drops the chosen customer: clears lead state, goes back to the search panel with a cleared
     * box, and disables Continue and paints it as disabled.
     */
    private fun onClickCustomerClose() {
        clearLeadData()
        isEmptyList = false
        (findViewById<View>(R.id.rlfocustomer) as RelativeLayout).visibility = View.VISIBLE
        (findViewById<View>(R.id.rlForLead) as RelativeLayout).visibility = View.GONE
        emptySearchBox()
        setButton = false
        val color = ContextCompat.getColor(
            this, R.color.button_disable
        )
        (findViewById<View>(R.id.button_continue) as com.quanetro.procedures.utilities.TextViewNormal).setBackgroundColor(color)
    }

    /**
     * Customer row tapped: hides the keyboard, switches to the lead panel with a closed
     * down-arrow, and stores the customer for the lead fetch.
     */
    override fun onItemClick(selectedCustomer: CustomerModel) {
        try {
            hideKeyboard(this)
            (findViewById<View>(R.id.rlfocustomer) as RelativeLayout).visibility = View.GONE
            (findViewById<View>(R.id.rlForLead) as RelativeLayout).visibility = View.VISIBLE
            // Even parity, so the first arrow tap makes it 1.
            mcount = 0
            (findViewById<View>(R.id.image_arrow) as ImageView).setImageResource(R.drawable.select_lead_down_arrow)
            setDataForCusmtomer(selectedCustomer)
        } catch (ex: java.lang.Exception) {
            Log.e(clasname, ex.toString())
        }
    }

    /**
     * Called with search results; a null or empty list shows the error text unless the info box is
     * open on top of it.
     */
    override fun sendList(custList: List<CustomerModel>?) {
        if (!custList.isNullOrEmpty()) {
            // Copies into a mutable list, which makeList stores and passes to the adapter.
            makeList(custList.toMutableList())
        } else {
            if ((findViewById<View>(R.id.errInfoText) as LinearLayout).visibility == View.GONE) {
                (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                    View.VISIBLE
                (findViewById<View>(R.id.rvCustList) as RecyclerView).visibility = View.GONE
            }
        }
    }

    /**
     * Called when the search finds nothing; errMsg is not used. The "no results" text is shown
     * only if the box still holds text, otherwise all result views are hidden.
     */
    override fun gotEmptyList(errMsg: String?) {

        if (!(findViewById<View>(R.id.edtSearch) as co.quanetro.apputils.EditTextNormal)
                .text.isNullOrEmpty()
        ) {
            customerList = ArrayList()
            (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                View.VISIBLE
            (findViewById<View>(R.id.rvCustList) as RecyclerView).visibility = View.GONE
            (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).text =
                getString(R.string.no_results_found)
            (findViewById<View>(R.id.errInfoText) as LinearLayout).visibility = View.GONE
            // Marks the result as empty so the info box toggle restores the error text.
            isEmptyList = true
        } else {
            isEmptyList = false
            (findViewById<View>(R.id.errTxt) as com.quanetro.procedures.utilities.TextViewNormal).visibility = View.GONE
            (findViewById<View>(R.id.rvCustList) as RecyclerView).visibility = View.GONE
            (findViewById<View>(R.id.errInfoText) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * Shows the loader and asks a new manager for this customer's leads; the loader is hidden in
     * each lead callback.
     */
    private fun getLeadList(customerId: Number) {
        try {
            (findViewById<View>(R.id.relative_layout_loader) as RelativeLayout).visibility =
                View.VISIBLE
            CustomerListManager().showLeadList(this, this, customerId)
        } catch (e: Exception) {
            Log.e(clasname, e.toString())
        }
    }

    /**
     * Opens or closes the lead area by mcount parity, treating a not-found result the same way as
     * a list. For example, right after leads arrive mcount is 1, so the list shows with an up
     * arrow; the next tap makes it 2 and closes it.
     */
    private fun showLeadList() {
        (findViewById<View>(R.id.relative_layout_some_error) as RelativeLayout).visibility =
            View.GONE
        // Odd parity: a not-found state hides its text and asks for a fresh fetch on the next tap;
        // otherwise the loaded list is shown.
        if (mcount % 2 == 1) {
            if (notFound) {
                (findViewById<View>(R.id.text_view_results_not_found) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                    View.INVISIBLE
                arrowClick = false
                callLead = true
                (findViewById<View>(R.id.image_arrow) as ImageView).setImageResource(R.drawable.select_lead_down_arrow)
            } else {
                (findViewById<View>(R.id.recycler_view_lead_list) as RecyclerView).visibility =
                    View.VISIBLE
                (findViewById<View>(R.id.image_arrow) as ImageView).setImageResource(R.drawable.select_lead_up_arrow)
            }
        } else {
            // Even parity: a not-found state shows its text; a loaded list is hidden and the next
            // tap refetches.
            if (notFound) {
                (findViewById<View>(R.id.text_view_results_not_found) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                    View.VISIBLE
                (findViewById<View>(R.id.image_arrow) as ImageView).setImageResource(R.drawable.select_lead_up_arrow)
            } else {
                (findViewById<View>(R.id.recycler_view_lead_list) as RecyclerView).visibility =
                    View.INVISIBLE
                arrowClick = false
                callLead = true
                (findViewById<View>(R.id.image_arrow) as ImageView).setImageResource(R.drawable.select_lead_down_arrow)
            }
        }
    }

    /**
     * Mirrors the arrow image horizontally when the client's language code is Hebrew.
     */
    private fun checkRefreshRotation() {
        if (RestClient.getLanguageCode() == "he") {
            (findViewById<View>(R.id.image_arrow) as ImageView).scaleX = -1f
        }
    }

    /**
     * Attaches a fresh layout manager and adapter for the loaded leads, with this activity passed
     * to the adapter twice as its listener.
     */
    private fun createList(listLead: List<LeadListDataModel>) {
        (findViewById<View>(R.id.recycler_view_lead_list) as RecyclerView).layoutManager =
            LinearLayoutManager(this)
        val adapter = LeadListAdapter(listLead, this, this)
        (findViewById<View>(R.id.recycler_view_lead_list) as RecyclerView).adapter = adapter
    }

    /**
     * Lead row tapped: fills the lead summary card, hides the list, stores the lead and enables
     * Continue.
     */
    override fun onLeadItemClick(leadSelected: LeadListDataModel) {

        // Any exception while filling the card is only logged.
        try {
            // Null fields become empty strings so the summary text never reads "null" for them; a
            // lead with no date, status or id leaves only the lead type between spaces.
            var date = ""
            if (leadSelected.createdOn != null) {
                date = Methods.dateConversion(leadSelected.createdOn)
            }
            var station = ""
            if (leadSelected.status != null) {
                station = leadSelected.status
            }
            var id = leadSelected.leadId
            var leadId = ""
            if (id != null) {
                leadId = leadSelected.leadId.toString()
            }
            var owner = ""
            // A null or blank owner hides the owner line; otherwise it is shown with the owner
            // text.
            if (leadSelected.owner == null || leadSelected.owner == "") {
                (findViewById<View>(R.id.text_view_name_lead_customer) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                    View.GONE
            } else {
                owner = leadSelected.owner
                (findViewById<View>(R.id.text_view_name_lead_customer) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
                    View.VISIBLE
            }
            (findViewById<View>(R.id.recycler_view_lead_list) as RecyclerView).visibility =
                View.INVISIBLE
            (findViewById<View>(R.id.relative_layout_select_lead) as RelativeLayout).visibility =
                View.GONE
            (findViewById<View>(R.id.card_view_lead_data) as CardView).visibility = View.VISIBLE
            // Enabled color for Continue, applied after setButton is set below.
            val color = ContextCompat.getColor(
                this, R.color.button_enable
            )
            // Storing the lead and enabling Continue happen together, so Continue always has a
            // lead to return.
            leadSent = leadSelected
            setButton = true
            (findViewById<View>(R.id.button_continue) as com.quanetro.procedures.utilities.TextViewNormal).setBackgroundColor(color)
            (findViewById<View>(R.id.text_view_lead_date_and_info) as com.quanetro.procedures.utilities.TextViewNormal).text =
                "$date ${leadSelected.leadType} $station $leadId"
            (findViewById<View>(R.id.text_view_name_lead_customer) as com.quanetro.procedures.utilities.TextViewNormal).text = owner
        } catch (ex: java.lang.Exception) {
            // Logs the failure under the class tag.
            Log.e(clasname, ex.toString())
        }
    }

    /**
     * Drops the chosen lead: shows the lead selector again and disables Continue. Incrementing
     * mcount and redrawing closes the list; from the open state mcount goes 1 to 2, which hides it
     * and sets callLead for a fresh fetch.
     */
    private fun onClickCancelLead() {
        ldListTemp?.clear()
        callLead = true
        arrowClick = false
        (findViewById<View>(R.id.card_view_lead_data) as CardView).visibility = View.GONE
        (findViewById<View>(R.id.relative_layout_select_lead) as RelativeLayout).visibility =
            View.VISIBLE
        val color = ContextCompat.getColor(
            this, R.color.button_disable
        )
        setButton = false
        (findViewById<View>(R.id.button_continue) as com.quanetro.procedures.utilities.TextViewNormal).setBackgroundColor(color)
        mcount++
        showLeadList()
    }

    /**
     * Shared handler for no leads or a lead error: shows the not-found text, sets even parity and
     * hides the loader. The redraw then shows the not-found text with an up arrow, and the next
     * tap hides it and arms a refetch.
     */
    private fun onNoDataFun() {
        (findViewById<View>(R.id.text_view_results_not_found) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
            View.VISIBLE
        mcount = 0
        notFound = true
        arrowClick = true
        (findViewById<View>(R.id.relative_layout_loader) as RelativeLayout).visibility =
            View.GONE
        showLeadList()
    }

    /**
     * Receives the customer's leads; null or empty goes to the not-found handling.
     */
    override fun sendLeadList(ldList: List<LeadListDataModel>?) {
        if (ldList.isNullOrEmpty()) {
            onNoDataFun()
        } else {
            // Odd parity so the redraw below opens the new list at once.
            mcount = 1
            notFound = false
            ldListTemp = ldList.toMutableList()
            createList(ldList)
            arrowClick = true
            (findViewById<View>(R.id.relative_layout_loader) as RelativeLayout).visibility =
                View.GONE
            showLeadList()
        }
    }

    /**
     * Called when the lead request returns no leads; the message is not used.
     */
    override fun emptyListCheck(errorMessage: String?) {
        onNoDataFun()
    }

    /**
     * Lead request failed: shows the error layout and a redo arrow, re-arms the fetch for the next
     * tap and hides the loader; mcount is left unchanged.
     */
    override fun onFailureCheck() {
        Log.e(clasname, "onFailureCheck: failed")
        (findViewById<View>(R.id.relative_layout_some_error) as RelativeLayout).visibility =
            View.VISIBLE
        (findViewById<View>(R.id.image_arrow) as ImageView).setImageResource(R.drawable.redo_alt)
        checkRefreshRotation()
        callLead = true
        (findViewById<View>(R.id.relative_layout_loader) as RelativeLayout).visibility =
            View.GONE
    }

    /**
     * Reported through the adapter's listener; treated the same as an empty lead result.
     */
    override fun onLeadSomethingWrong() {
        Log.e(clasname, "onFailureCheck: failed")
        onNoDataFun()
    }

    /**
     * Shows the customer's name, phone and address, and keeps the customer and its id for the
     * fetch and the final result.
     */
    private fun setDataForCusmtomer(selectedCustomer: CustomerModel) {
        (findViewById<View>(R.id.text_view_customer_name) as com.quanetro.procedures.utilities.TextViewNormal).text =
            (selectedCustomer.firstName + " " + selectedCustomer.lastName)
        (findViewById<View>(R.id.text_view_customer_phone_number) as com.quanetro.procedures.utilities.TextViewNormal).text =
            selectedCustomer.mobile
        (findViewById<View>(R.id.tvAddress) as com.quanetro.procedures.utilities.TextViewNormal).text =
            selectedCustomer.address
        customerSent = selectedCustomer
        custId = selectedCustomer.customerId
        // Ensures the first arrow tap for this customer fetches fresh leads.
        callLead = true
        // Clears any lead state left from a previously chosen customer.
        clearLeadData()
    }

    /**
     * Hides the soft keyboard for the activity's window; does nothing without a window or decor
     * view, and requireNonNull throws if the input method service is absent.
     */
    fun hideKeyboard(activity: Activity?) {
        if (activity != null && activity.window != null && activity.window.decorView != null) {
            val imm =
                Objects.requireNonNull(
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                ) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        }
    }

    /**
     * Back goes through the same confirmation as Cancel instead of closing at once.
     */
    override fun onBackPressed() {
        onClickCancel()
    }

    companion object {
        /**
         * Tag used by all log calls in this class.
         */
        private const val clasname = "AddCustomerActivity"
    }

    /**
     * Returns the lead panel to its starting look: selector visible, list, card, error and
     * not-found views hidden, and the toggle flags cleared.
     */
    private fun clearLeadData() {
        ldListTemp?.clear()
        arrowClick = false
        notFound = false
        (findViewById<View>(R.id.text_view_results_not_found) as com.quanetro.procedures.utilities.TextViewNormal).visibility =
            View.GONE
        (findViewById<View>(R.id.card_view_lead_data) as CardView).visibility = View.GONE
        (findViewById<View>(R.id.relative_layout_select_lead) as RelativeLayout).visibility =
            View.VISIBLE
        (findViewById<View>(R.id.recycler_view_lead_list) as RecyclerView).visibility = View.GONE
        (findViewById<View>(R.id.relative_layout_some_error) as RelativeLayout).visibility =
            View.GONE
    }

    // Clears focus and hides the keyboard when touching outside the focused text field
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only touches that end or move while a non-web EditText has focus are checked.
        if (currentFocus != null) {
            if ((ev.action == MotionEvent.ACTION_UP || ev.action == MotionEvent.ACTION_MOVE) && currentFocus is EditText && !currentFocus!!.javaClass.name.startsWith(
                    "android.webkit."
                )
            ) {
                // Moves the raw screen touch into the view's parent coordinates: x = rawX + left -
                // screenX. For a view with left 20 at screen x 100, a touch at raw x 90 gives x
                // 10, which is left of 20 and so outside the view.
                val scrcoords = IntArray(2)
                currentFocus!!.getLocationOnScreen(scrcoords)
                val x = ev.rawX + currentFocus!!.left - scrcoords[0]
                val y = ev.rawY + currentFocus!!.top - scrcoords[1]
                if (x < currentFocus!!.left || x > currentFocus!!.right || y < currentFocus!!.top || y > currentFocus!!.bottom) {
                    // Drops focus and closes the keyboard for any touch outside the field's
                    // bounds.
                    if (currentFocus!!.isFocused) currentFocus!!.clearFocus()
                    this.hideKeyboard(this)
                }
            }
        }
        // The event is always passed on, so normal touch handling continues after the focus
        // change.
        return super.dispatchTouchEvent(ev)
    }
}
