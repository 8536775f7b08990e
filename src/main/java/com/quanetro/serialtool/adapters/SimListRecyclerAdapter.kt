/*
 * Lists SIM records in a RecyclerView, showing each ICCID, its IP address and its status as a
 * colour, a text label and an icon. updateList sets the whole list and rebinds it, while
 * updateSingle copies a new status into the matching record and redraws just that row. The Context
 * saved when rows are created is reused during binding for colours and strings. Tapping a row
 * hands its SimDetailsModel to the listener supplied in the constructor.
 */
package com.quanetro.serialtool.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import com.quanetro.procedures.utilities.TextViewCustom
import com.quanetro.serialtool.R

class SimListRecyclerAdapter (val simListClickListener: SimListClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private  var mContext: Context? = null
    /**
     * Empty until updateList runs. updateSingle changes the objects held in this list in place.
     */
    private var simList: List<SimDetailsModel> = ArrayList()

    interface SimListClickListener {
        fun onSimItemClick(simDetailsModel: SimDetailsModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            mContext = parent.context
            val itemView: View = LayoutInflater.from(parent.context).inflate(com.quanetro.serialtool.R.layout.sim_list_item, parent, false)
            return SimListViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return simList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val simModel = simList[position]
        val viewHolder: SimListViewHolder = holder as SimListViewHolder
        viewHolder.simId.text = simModel.iccid
        viewHolder.simIpAddress.text = simModel.simIpAddress
        // Status values are matched exactly and case-sensitively against three strings. Each match
        // sets the text colour, label and icon together.
        when(simModel.status) {
            "INVENTORY" -> {
                viewHolder.simStatusTv.setTextColor(mContext?.resources!!.getColor(R.color.sim_inventory_text))
                viewHolder.simStatusTv.text = mContext?.getString(R.string.app_sim_inventory)
                viewHolder.simStatusIv.setImageResource(R.drawable.inventory_sim)
            }
            "ACTIVE"-> {
                viewHolder.simStatusTv.setTextColor(mContext?.resources!!.getColor(R.color.sim_active_text))
                viewHolder.simStatusTv.text = mContext?.getString(R.string.app_sim_active)
                viewHolder.simStatusIv.setImageResource(R.drawable.active_sim)

            }
            "SUSPENDED" -> {
                viewHolder.simStatusTv.setTextColor(mContext?.resources!!.getColor(R.color.sim_suspended_text))
                viewHolder.simStatusTv.text = mContext?.getString(R.string.app_sim_suspended)
                viewHolder.simStatusIv.setImageResource(R.drawable.suspend_sim)

            }
        }
    }

    fun updateList(simModelList: List<SimDetailsModel>) {
        simList = simModelList
        notifyDataSetChanged()
    }

    /**
     * A null argument, or one whose msisdn matches no record, does nothing.
     */
    fun updateSingle(simDetailsModel: SimDetailsModel?) {
        if (simDetailsModel != null) {
            // Records are matched by msisdn, not by ICCID. If several records share an msisdn,
            // only the first is updated.
            val model = simList.firstOrNull { it.msisdn == simDetailsModel.msisdn }
            if (model != null) {
                // Only status is copied, so the other fields of the stored record keep their old
                // values. Because the list is held by reference, the caller's list sees this
                // change too.
                model.status = simDetailsModel.status
                // Redraws only this row, which rebinds it and so refreshes its status colour,
                // label and icon.
                notifyItemChanged(simList.indexOf(model))
            }
        }
    }

    inner class SimListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
       var simId:TextViewCustom = itemView.findViewById(R.id.sim_id_tv_custom)
        var simIpAddress: TextViewCustom = itemView.findViewById(R.id.sim_ip_tv)
        var simStatusTv: TextViewCustom = itemView.findViewById(R.id.sim_status_tv)
        var simStatusIv: ImageView = itemView.findViewById(R.id.sim_status_iv)
        init {
            // adapterPosition is read at click time, so the model passed is the one now bound to
            // this row.
            itemView.setOnClickListener { simListClickListener.onSimItemClick(simList[adapterPosition]) }
        }
    }

}
