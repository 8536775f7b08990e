/*
 * Shows a list of added chargers as rows of charger type, serial, PCB and ICCID text, each with a
 * remove button. The owner pushes a list in through updateList and gets tapped rows back through
 * the RemoveChargerClickListener passed to the constructor. The context used to build the
 * formatted strings is captured when a row view is inflated, so binding relies on
 * onCreateViewHolder having run first, which RecyclerView does before binding any holder.
 */
package com.quanetro.serialtool.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import co.quanetro.apputils.Methods
import com.quanetro.serialtool.R
import com.quanetro.serialtool.models.AddedChargerList
import com.quanetro.serialtool.utilities.TextViewNormal

class ChargerListRecyclerAdapter(val removeClickListener: RemoveChargerClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Held by reference from updateList; it starts empty, so getItemCount is zero until a list is
     * pushed.
     */
    private var chargerList: MutableList<AddedChargerList> = ArrayList()
    /**
     * Set from the parent view in onCreateViewHolder; while it is null, the ?. string lookups give
     * null text.
     */
    private var mContext: Context? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_add_charger_list, parent, false)
        return ChargerListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return chargerList.size
    }

    /**
     * Each optional field hides its view when null or empty and otherwise fills the "*" in a
     * string resource; for example, serial "A12" replaces every star in the serial template with
     * "A12". Because row views are recycled, each branch sets visibility both ways.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = chargerList[position]
        val chargerListViewHolder = holder as ChargerListViewHolder
        chargerListViewHolder.tvnCharger.text = item.chargerType

        // Hiding the serial if it is empty.
        if (item.serialNo == null || item.serialNo!!.isEmpty()) {
            chargerListViewHolder.tvnSerial.visibility = View.GONE
        } else {
            chargerListViewHolder.tvnSerial.visibility = View.VISIBLE
            chargerListViewHolder.tvnSerial.text = mContext?.getString(R.string.add_charger_list_serial)
                    ?.replace("*", item.serialNo.toString(), false);
        }

        // Hiding the pcb if it is empty.
        if (item.pcbNo == null || item.pcbNo!!.isEmpty()) {
            chargerListViewHolder.tvnPcb.visibility = View.GONE
        } else {
            chargerListViewHolder.tvnPcb.visibility = View.VISIBLE
            chargerListViewHolder.tvnPcb.text = mContext?.getString(R.string.add_charger_list_pcb)
                    ?.replace("*", item.pcbNo.toString(), false);
        }

        if (item.simNo == null || item.simNo!!.isEmpty()) {
            chargerListViewHolder.tvnSim.visibility = View.GONE
        } else {
            chargerListViewHolder.tvnSim.visibility = View.VISIBLE
            // In right-to-left layouts the ICCID text is split across two views: tvnSim gets the
            // first space-separated word of the ICCID resource, and tvnSim_1 gets the number
            // followed by " :ICCID". Left-to-right uses one view with "*" replaced and hides
            // tvnSim_1.
            if (Methods.isRTL(mContext as Activity?)) {
                chargerListViewHolder.tvnSim_1.visibility = View.VISIBLE

                val finalString = mContext?.getString(R.string.add_charger_list_iccid)
                val stringSplit = finalString?.split(" ")

                chargerListViewHolder.tvnSim_1.text = item.simNo + " :" + "ICCID"
                chargerListViewHolder.tvnSim.text = stringSplit?.get(0)
            } else {
                chargerListViewHolder.tvnSim_1.visibility = View.GONE
                chargerListViewHolder.tvnSim.text = mContext?.getString(R.string.add_charger_list_iccid)
                        ?.replace("*", item.simNo.toString(), false);
            }
        }

    }

    inner class ChargerListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var tvnCharger: TextViewNormal = itemView.findViewById(R.id.tvn_charger)
        var tvnSerial: TextViewNormal = itemView.findViewById(R.id.tvn_serial)
        var tvnSim: TextViewNormal = itemView.findViewById(R.id.tvn_sim)
        var tvnSim_1: TextViewNormal = itemView.findViewById(R.id.tvn_sim_1)
        var tvnPcb: TextViewNormal = itemView.findViewById(R.id.tvn_pcb)
        var ivStatus: ImageView = itemView.findViewById(R.id.iv_status)
        private var ivRemove: ImageButton = itemView.findViewById(R.id.iv_remove)

        /**
         * The row's position is read when the tap happens, so the listener receives whichever item
         * sits at that index in chargerList at that moment.
         */
        init {
            ivRemove.setOnClickListener {
                removeClickListener.onChargerItemClick(chargerList[adapterPosition])
            }
        }

    }


    /**
     * Keeps the caller's list object itself and redraws every row; later edits to that list appear
     * only after another notify.
     */
    fun updateList(chargerList: MutableList<AddedChargerList>) {
        this.chargerList = chargerList
        notifyDataSetChanged()
    }

    interface RemoveChargerClickListener {
        fun onChargerItemClick(addedChargers: AddedChargerList)
    }
}
