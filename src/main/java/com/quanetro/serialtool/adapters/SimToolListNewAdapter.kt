/*
 * Binds a list of Sim records into RecyclerView rows showing each ICC id and IP, and passes row
 * taps to a listener. The adapter reads mList in onBindViewHolder and getItemCount; updateList
 * swaps that list and redraws every row, while updateSingle redraws one row found by phone number.
 */
package com.quanetro.serialtool.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.quanetro.procedures.utilities.TextViewCustom
import com.quanetro.serialtool.R
import com.quanetro.serialtool.models.NewSimModel.Sim

class SimToolListNewAdapter(private var mList: List<Sim>, listener: SimToolListNewListener) : RecyclerView.Adapter<SimToolListNewAdapter.ViewHolder>() {

    companion object {
        private const val classname = "SimToolListNewAdapter"
        var ITEM = 1
        var LOADING = 0
    }

    private var selectedPosition: Int = RecyclerView.NO_POSITION

    var mlistener: SimToolListNewListener? = listener


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.sim_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Any exception while binding is logged and swallowed, so the row keeps whatever text it
        // last showed.
        try {
        val sim = mList[position]

        // A null id is written as empty text so a recycled row does not keep the previous sim's
        // value.
        if (sim.iccId != null) {
            holder.simId.text = sim.iccId
        } else {
            holder.simId.text = ""
        }

        if (sim.ip != null) {
            holder.simIpAddress.text = sim.ip
        } else {
            holder.simIpAddress.text = ""
        }

        // mlistener is read when the tap happens, so reassigning it also changes the behaviour of
        // rows already bound.
        holder.itemView.setOnClickListener {
            mlistener?.onClickItemOfSimList(sim)
        }
        }catch (e:Exception)
        {
            Log.e(classname,e.toString())
        }
    }

    fun updateList(simList: List<Sim>) {
        mList = simList
        notifyDataSetChanged()
    }

    /**
     * Does not store simDetailsModel, so the redrawn row still shows the matching entry already in
     * mList. When several entries share a phone, only the first is refreshed.
     */
    fun updateSingle(simDetailsModel: Sim?) {
        if (simDetailsModel != null) {
            // match the item by phone number
            val sim = mList.find { it.phone == simDetailsModel.phone }
            if (sim != null) {
                val index = mList.indexOf(sim)
                if (index >= 0) {
                    notifyItemChanged(index)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    /**
     * Throws for a position outside 0 to size minus 1.
     */
    fun getItem(position: Int): Sim {
        return mList[position]
    }

    class ViewHolder(ItemView: View) : RecyclerView.ViewHolder(ItemView) {
        var simId: TextViewCustom = ItemView.findViewById(R.id.sim_id_tv_custom)
        var simIpAddress: TextViewCustom = ItemView.findViewById(R.id.sim_ip_tv)
        var simStatusTv: TextViewCustom = ItemView.findViewById(R.id.sim_status_tv)
        var simStatusIv: ImageView = ItemView.findViewById(R.id.sim_status_iv)
    }

    interface SimToolListNewListener {
        fun onClickItemOfSimList(clickedItem: Sim)
    }
}
