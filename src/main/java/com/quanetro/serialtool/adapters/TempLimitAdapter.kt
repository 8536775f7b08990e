/*
 * Shows one editable row per TempLimit, with one field for temp and one for current, and checks
 * the values in a fixed order. Binding fills each row's fields, hands them to the listener and
 * attaches focus and text watchers. Those watchers record the last keyboard edit as a
 * position/value pair for each field. The check chain runs checkEmpty, zeroCheck,
 * characterChecking, negativeChecking, tempValCheck and then currentValCheck, and each step calls
 * the next only when it found no error. Every step reports through errLabelShow with a message
 * key, and valCompare copies the recorded edits into the list that was passed in before checking.
 */
package com.quanetro.serialtool.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.quanetro.apputils.EditTextNormal
import com.quanetro.serialtool.R
import com.quanetro.serialtool.models.TempLimit
import com.quanetro.serialtool.utilities.Utils

class TempLimitAdapter(var listener: OnClickedEditTextListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * updateList replaces this reference as a whole; the check methods work on the ArrayList they
     * are given, not on this field.
     */
    var tempLimits : List<TempLimit> = ArrayList()
    private var mContext:Context? = null
    /**
     * Holds only the holder bound most recently, so the clearFocus calls in the value checks reach
     * that row alone.
     */
    var listViewHolder : TempLimitViewHolder? = null
    /**
     * Result of the last Utils value comparison; tempValCheck goes on to currentValCheck only when
     * it is -1.
     */
    var posErr : Int = -1
    /*  POSITION and VALUE recorded after text changed by keyboard */
    var posUp : Int = -1
    /**
     * posUpC and actValC are the current-field counterparts of posUp and actVal.
     */
    var posUpC : Int = -1
    var actVal : String = ""
    var actValC : String = ""
    /**
     * midval and midvalC keep the value last copied into the list, so tempValCheck and
     * currentValCheck can skip copying an unchanged value.
     */
    var midval : String = ""
    var midvalC : String = ""
    /**
     * These are adapter-wide, not per row, so they hold the latest text of whichever temp or
     * current field changed last; the watchers read them only when the list has at most one entry.
     */
    private var flagTextTemp : String = ""
    private var flagTextCurrent : String = ""



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_temp_recycler,parent,false)
        return TempLimitViewHolder(view)

    }

    interface OnClickedEditTextListener{
        fun onClickedTemp(etnTemp : EditTextNormal, position: Int, current: TempLimit)
        fun onClickedCurrent(etnCurrent : EditTextNormal, position: Int, current: TempLimit)
        /**
         * flag is true when both fields hold text; flagCurr is true when exactly one of them is
         * empty.
         */
        fun onAfterText(text : String, flag:Boolean, position: Int, flagCurr: Boolean)
        fun errLabelShow(tempLimits : List<TempLimit>, posErr: Int, message: String)
        fun onfocused()
    }

    override fun getItemCount(): Int {
        return tempLimits.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            val current = tempLimits[position]
            // A holder of another type throws ClassCastException here, which the catch below
            // prints instead of binding.
            holder as TempLimitViewHolder
            listViewHolder = holder

            // Kotlin's toString on a null temp gives the text "null".
            holder.etnTemp.setText(Editable.Factory.getInstance().newEditable(current.temp.toString()))
            listViewHolder?.etnCurrent?.setText(Editable.Factory.getInstance().newEditable(current.current.toString()))
            // The tag carries the row index, so code holding only the view can find its TempLimit.
            listViewHolder?.etnTemp?.setTag(position)
            listViewHolder?.etnCurrent?.setTag(position)


            // The holder was assigned just above, so the !! does not fail here.
            listener.onClickedTemp(listViewHolder?.etnTemp!!,position, current)
            listener.onClickedCurrent(listViewHolder?.etnCurrent!!,position, current)

            /*  Notify the listener on any focus change of the fields */
            listViewHolder?.etnTemp?.setOnFocusChangeListener { _, _ ->
                listener.onfocused()
            }
            listViewHolder?.etnCurrent?.setOnFocusChangeListener { _, _ ->
                listener.onfocused()
            }

            listViewHolder?.etnTemp?.addTextChangedListener(object: TextWatcher{
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    flagTextTemp = s.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // position is captured when the row is bound, so an edit is recorded against
                    // that index.
                    posUp = position
                    actVal = s.toString()
                    // With one row where temp is "25" and current is empty, the third branch calls
                    // onAfterText("25", false, 0, true); when both fields hold text the first
                    // branch sends (text, true, 0, false).
                    if(tempLimits.size <= 1) {
                        if (flagTextCurrent.isNotEmpty() && flagTextTemp.isNotEmpty())
                            listener.onAfterText(s.toString(), true, position, false)
                        else if (flagTextCurrent.isEmpty() && flagTextTemp.isEmpty())
                            listener.onAfterText(s.toString(), false, position, false)
                        else if (flagTextCurrent.isEmpty() || flagTextTemp.isEmpty())
                            listener.onAfterText(s.toString(), false, position, true)
                    }
                }
            })

            listViewHolder?.etnCurrent?.addTextChangedListener(object: TextWatcher{
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    flagTextCurrent = s.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Uses the same flag logic as the temp watcher, so both fields report
                    // identical flags for the same state.
                    posUpC = position
                    actValC = s.toString()
                    if(tempLimits.size <= 1) {
                        if (flagTextCurrent.isNotEmpty() && flagTextTemp.isNotEmpty())
                            listener.onAfterText(s.toString(), true, position, false)
                        else if (flagTextCurrent.isEmpty() && flagTextTemp.isEmpty())
                            listener.onAfterText(s.toString(), false, position, false)
                        else if (flagTextCurrent.isEmpty() || flagTextTemp.isEmpty())
                            listener.onAfterText(s.toString(), false, position, true)
                    }
                }
            })
        } catch (e:Exception){
            e.printStackTrace()
        }

    }

    fun updateList(tempLimits: List<TempLimit>) {
        this.tempLimits = tempLimits
        // Rebinds every row, and each rebind sets the texts and attaches watchers again.
        notifyDataSetChanged()
    }

    /* writes the last keyboard-edited temp or current value into the list at its recorded position */
    fun valCompare(boolTC: Boolean, tempLimits: ArrayList<TempLimit>){
        // Only the row at the recorded index is written; if posUp or posUpC is -1 or past the end,
        // the list and midval stay unchanged.
        if(boolTC){
            for((i,item) in tempLimits.withIndex()){
                if(i == posUp) {
                    item.temp = actVal
                    midval = actVal
                }
            }
        } else {
            for((i,item) in tempLimits.withIndex()){
                if(i == posUpC) {
                    item.current = actValC
                    midvalC = actValC
                }
            }
        }
    }

    /*  Checking for empty values of  temp and current in tempLimits  list  */
    fun checkEmpty(tempLimits: ArrayList<TempLimit>){
        
        valCompare(true,tempLimits) // setting temp value from text change via keyboard

        var flagTemp : Boolean = false
        var flagCurrent : Boolean = false
        // Stops at the first empty temp. For "20", "", "30" it reports (0, "emptyTempNo"), then
        // (1, "emptyTemp"), and row 2 is not visited.
        for((i,item) in tempLimits.withIndex()){
            if (item.temp == null || item.temp == "" || tempLimits.isEmpty()) {
                flagTemp = true
                listener.errLabelShow(tempLimits, i, "emptyTemp")
                break
            }
            else listener.errLabelShow(tempLimits, i, "emptyTempNo")
        }

        valCompare(false, tempLimits)// setting current value from text change via keyboard
        for((i,item) in tempLimits.withIndex()){
            if (item.current == null || item.current == "" || tempLimits.isEmpty()) {
                flagCurrent = true
                listener.errLabelShow(tempLimits, i, "emptyCurr")
                break
            }
            else listener.errLabelShow(tempLimits, i, "emptyCurrNo")
        }
        // An empty list runs neither loop, so it reaches this branch and goes on to zeroCheck.
        if(!flagTemp && !flagCurrent){
            listener.errLabelShow(tempLimits, 0, "emptyNo")
            zeroCheck(tempLimits)
        }
    }

    /*  Flags two-character temp and current values that start with '0'  */
    fun zeroCheck(tempLimits: ArrayList<TempLimit>){

        var flagTemp : Boolean = false //checking temp for '0'
        var flagCurrent : Boolean = false //checking current for '0'

        valCompare(true,tempLimits) // setting temp value from keyboard text change

        // This loop has no break, so every row is reported. "05" is flagged, while "5" and "050"
        // are not, because only two-character values count.
        for ((i,item) in tempLimits.withIndex()){
            // When called from checkEmpty, temp and current are already non-empty and non-null
            // here; a direct call with a null value throws at the !!.
            if (item.temp!!.length == 2 && item.temp?.get(0) == '0') {
                listener.errLabelShow(tempLimits, i, "emptyTemp")
                flagTemp = true

            }else listener.errLabelShow(tempLimits, i, "emptyTempNo")
        }

        valCompare(false,tempLimits) // setting current value from keyboard text change

        for ((i,item) in tempLimits.withIndex()){
            if (item.current!!.length == 2 && item.current?.get(0) == '0') {
                listener.errLabelShow(tempLimits, i, "emptyCurr")
                flagCurrent = true
            }
            else listener.errLabelShow(tempLimits, i, "emptyCurrNo")
        }

        if(!flagTemp && !flagCurrent){
            listener.errLabelShow(tempLimits, 0, "emptyNo")
            characterChecking(tempLimits)
        }
    }


    fun characterChecking(tempLimits: ArrayList<TempLimit>){

        // Both positions come from Utils, and -1 means none was found. If both are found, only the
        // temp position is reported.
        val posChar = Utils.compareCharacterTemp(tempLimits)
        val posCharC = Utils.compareCharacterCurrent(tempLimits)

        if( posChar == -1 && posCharC == -1){
            listener.errLabelShow(tempLimits, 0, "emptyNo")
            negativeChecking(tempLimits)
        } else if(posChar != -1){
            listener.errLabelShow(tempLimits, posChar, "emptyCharNegTemp")
        } else if(posCharC != -1){
            listener.errLabelShow(tempLimits, posCharC, "emptyCharNegCurr")
        }
    }

    /*  Check if there are any negative values in tempLimits */
    fun negativeChecking(tempLimits: ArrayList<TempLimit>){
        // Same pattern as characterChecking: temp is reported before current, and the chain goes
        // on only when neither comparison finds anything.
        val posNege = Utils.compareNegativeTemp(tempLimits)
        val posNegeC = Utils.compareNegativeCurrent(tempLimits)

        if( posNege == -1 && posNegeC == -1){
            listener.errLabelShow(tempLimits, 0, "emptyNo")
            tempValCheck(tempLimits)
        } else if(posNege != -1){
            listener.errLabelShow(tempLimits, posNege, "emptyCharNegTemp")
        } else if(posNegeC != -1){
            listener.errLabelShow(tempLimits, posNegeC, "emptyCharNegCurr")
        }
    }

    fun tempValCheck(tempLimits: ArrayList<TempLimit>){ //checking temp

        for((i,item) in tempLimits.withIndex()){
            if(i == posUp) {
                // When reached through the chain, valCompare has already made midval equal actVal,
                // so this copy happens only on a direct call after a newer edit.
                if(actVal != midval) {
                    item.temp = actVal
                    midval = actVal
                }
            }
        }
        // Clearing focus before comparing keeps the last-bound row from holding an edit in
        // progress while its error is shown.
        listViewHolder?.etnTemp?.clearFocus()
        listViewHolder?.etnCurrent?.clearFocus()
        posErr = Utils.compareTempValues(tempLimits)
        // Sent even when posErr is -1, so the listener gets a "Temp" report with no error
        // position.
        listener.errLabelShow(tempLimits, posErr, "Temp")
        if(posErr == -1)
            currentValCheck(tempLimits)
    }

    fun currentValCheck(tempLimits: ArrayList<TempLimit>){ //checking current

        for((i,item) in tempLimits.withIndex()){
            if(i == posUpC) {
                if(actValC != midvalC) {
                    item.current = actValC
                    midvalC = actValC
                }
            }
        }
        listViewHolder?.etnTemp?.clearFocus()
        listViewHolder?.etnCurrent?.clearFocus()
        // This is the last step of the chain; its result stays in posErr for later reads.
        posErr = Utils.compareCurrentValues(tempLimits)
        listener.errLabelShow(tempLimits, posErr, "Current")
    }

    override fun getItemId(position: Int): Long {
        // Ids equal positions, so an item's id changes when the list order changes.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Giving every position its own view type means a holder is reused only at the position it
        // was created for.
        return position
    }
    /**
     * Looks up the two fields once for each created view; bindings then reach them through these
     * properties.
     */
    inner class TempLimitViewHolder(view: View): RecyclerView.ViewHolder(view){
       var etnTemp : EditTextNormal = view.findViewById(R.id.etnTemp)

        var etnCurrent : EditTextNormal = view.findViewById(R.id.etnCurrent)

    }
}
