/*
 * Shows a list of charger submission results in a RecyclerView, one row per AddChargerData.
 * updateList swaps in the list and triggers a full rebind. onBindViewHolder then fills each row
 * with a type label, optional serial, PCB and ICCID lines, and a status icon. The Context captured
 * in onCreateViewHolder is shared state that binding uses for strings, drawables and the
 * layout-direction check. Taps on a row's remove button are passed to the listener given in the
 * constructor, along with that row's current item.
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
import com.quanetro.serialtool.models.AddChargerData
import com.quanetro.serialtool.utilities.TextViewNormal

/**
 * removeClickListener receives the item whose remove button was tapped. The adapter never edits
 * its own list, so a row disappears only when the caller passes a new list to updateList.
 */
class ResponseAddChargerListAdapter (val removeClickListener: RemoveChargerClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mContext: Context? = null
    /**
     * Starts empty, so getItemCount returns 0 until updateList is called. Both binding and the
     * remove click handler read from it.
     */
    private var chargerList: List<AddChargerData> = ArrayList()

    interface RemoveChargerClickListener  {
        fun onChargerItemClick(addedChargers: AddChargerData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        mContext = parent.context
        val itemView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_add_charger_list, parent, false
        )
        return ChargerListViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return chargerList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = chargerList[position]
        val viewHolder = holder as ChargerListViewHolder

        // Maps typeId values 1 to 5 onto fixed short labels.
        when(model.typeId) {
            1 -> { viewHolder.tvnCharger.text = "MC" }
            2 -> { viewHolder.tvnCharger.text = "HMC" }
            3 -> { viewHolder.tvnCharger.text = "HC" }
            4 -> { viewHolder.tvnCharger.text = "VP" }
            5 -> { viewHolder.tvnCharger.text = "VW" }
        }

        // Each optional line is hidden when its value is null or empty, so rows with different
        // data share one layout without blank gaps. The VISIBLE in each else branch is needed
        // because a recycled row may arrive with the view hidden.
        if (model.serial.isNullOrEmpty()) {
            viewHolder.tvnSerial.visibility = View.GONE
        }else {
            viewHolder.tvnSerial.visibility = View.VISIBLE
            // The string resource holds a "*" placeholder that is swapped for the value. For
            // example, a template "Serial: *" with serial 123 gives "Serial: 123".
            viewHolder.tvnSerial.text = mContext?.getString(R.string.add_charger_list_serial)?.replace("*",
                model.serial.toString())
        }

        if (model.PCBSerialNumber.isNullOrEmpty()) {
            viewHolder.tvnPcb.visibility = View.GONE
        } else {
            viewHolder.tvnPcb.visibility = View.VISIBLE
            viewHolder.tvnPcb.text = mContext?.getString(R.string.add_charger_list_pcb)
                ?.replace(
                    "*", model.PCBSerialNumber.toString()
                )

        }

        if (model.ICCID.isNullOrEmpty()) {
            viewHolder.tvnSim.visibility = View.GONE
        } else {
            viewHolder.tvnSim.visibility = View.VISIBLE
            // In RTL layouts the label and the ICCID value are shown in separate views
            if (Methods.isRTL(mContext as Activity?)) {
                viewHolder.tvnSim_1.visibility = View.VISIBLE
                val simText = mContext?.getString(R.string.add_charger_list_iccid)
                // Only the first space-separated word of the ICCID template is kept as the label.
                // With a template "A B", tvnSim shows "A", while the number plus its suffix goes
                // to tvnSim_1.
                val simText_1 = simText?.split(" ")
                viewHolder.tvnSim_1.text = model.ICCID.toString() + " :ICCID"
                viewHolder.tvnSim.text =  simText_1?.get(0)

            }else {
                viewHolder.tvnSim_1.visibility = View.GONE
                viewHolder.tvnSim.text = mContext?.getString(R.string.add_charger_list_iccid)?.replace("*", model.ICCID.toString())
            }

        }

        // A status of true marks the entry as submitted, giving it the submitted icon and no
        // remove button. Only entries with status false can therefore reach the remove listener.
        viewHolder.ivStatus.visibility = View.VISIBLE
        if (model.status) {
            viewHolder.ivStatus.setImageDrawable(mContext?.getDrawable(R.drawable.submitted))
            viewHolder.ivRemove.visibility = View.GONE
        } else {
            viewHolder.ivRemove.visibility = View.VISIBLE
            viewHolder.ivStatus.setImageDrawable(mContext?.getDrawable(R.drawable.error))
        }
    }

    /**
     * Stores the given list by reference and rebinds every row. Later changes made to that same
     * list object appear only after another notify call.
     */
    fun updateList(chargerList: List<AddChargerData>) {
        this.chargerList = chargerList
        notifyDataSetChanged()
    }

    inner class ChargerListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvnCharger: TextViewNormal = itemView.findViewById(R.id.tvn_charger)
        var tvnSerial: TextViewNormal = itemView.findViewById(R.id.tvn_serial)
        var tvnSim: TextViewNormal = itemView.findViewById(R.id.tvn_sim)
        var tvnSim_1: TextViewNormal = itemView.findViewById(R.id.tvn_sim_1)
        var tvnPcb: TextViewNormal = itemView.findViewById(R.id.tvn_pcb)
        var ivStatus: ImageView = itemView.findViewById(R.id.iv_status)
        var ivRemove: ImageButton = itemView.findViewById(R.id.iv_remove)

        init {
            ivRemove.setOnClickListener {
                // adapterPosition is read at tap time, so the item sent is the one now at this
                // row, looked up in whatever list updateList last set.
                removeClickListener.onChargerItemClick(chargerList[adapterPosition])
            }
        }
    }
}
