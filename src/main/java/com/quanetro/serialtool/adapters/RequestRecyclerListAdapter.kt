/*
 * Lists SIM records with their ICCID, IP address, current status, pending request type and the
 * state of the last server call for each row. The host supplies the whole list through updateList
 * and later patches single rows through updateSingle, matched by msisdn. Row taps and refresh taps
 * are reported back through RequestClickListener. The refresh icon and a Lottie spinner are
 * switched from apiCallStatus at bind time, and also directly on tap, so the spinner shows before
 * any result arrives. The click handlers and the network check use the context captured in
 * onCreateViewHolder.
 */
package com.quanetro.serialtool.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import co.quanetro.apputils.Network
import com.airbnb.lottie.LottieAnimationView
import com.quanetro.dbmodule.dbmodels.SimDetailsModel
import com.quanetro.procedures.utilities.TextViewCustom
import com.quanetro.serialtool.R

class RequestRecyclerListAdapter(val requestClickListener: RequestClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced by reference in updateList; the click handlers index into it by adapter position.
     */
    var simList: MutableList<SimDetailsModel> = ArrayList()
    /**
     * Captured when a row view is inflated; the !! lookups in onBindViewHolder depend on a holder
     * having been created first, which RecyclerView does before binding.
     */
    var mContext: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.sim_list_item, parent, false)
        return SimListViewHolder(view)
    }

    override fun getItemCount(): Int {
        return simList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val simDetailsModel = simList[position]
        val simListViewHolder = holder as SimListViewHolder
        simListViewHolder.simId.text = simDetailsModel.iccid
        simListViewHolder.simIpAddress.text = simDetailsModel.simIpAddress
        simListViewHolder.requestTypeTv.visibility = View.VISIBLE

        // Only "ACTIVE", "SUSPENDED" and "INVENTORY" set the colour, label and icon; any other
        // status sets none of them, so a recycled row keeps what it showed before.
        when (simDetailsModel.status) {
            "ACTIVE" -> {
                simListViewHolder.simStatusTv.setTextColor(mContext!!.resources.getColor(R.color.sim_active_text))
                simListViewHolder.simStatusTv.text = mContext!!.getString(R.string.app_sim_active)
                simListViewHolder.simStatusIv.setImageResource(R.drawable.active_sim)
            }
            "SUSPENDED" -> {
                simListViewHolder.simStatusTv.setTextColor(mContext!!.resources.getColor(R.color.sim_suspended_text))
                simListViewHolder.simStatusTv.text = mContext!!.getString(R.string.app_sim_suspended)
                simListViewHolder.simStatusIv.setImageResource(R.drawable.suspend_sim)
            }
            "INVENTORY" -> {
                simListViewHolder.simStatusTv.setTextColor(mContext!!.resources.getColor(R.color.sim_inventory_text))
                simListViewHolder.simStatusTv.text = mContext!!.getString(R.string.app_sim_inventory)
                simListViewHolder.simStatusIv.setImageResource(R.drawable.inventory_sim)
            }
        }

        // "SUSPENDED" shows the suspend label, while "ACTIVE" and "INVENTORY" both show the
        // activate label; any other value leaves the previous text in place.
        when (simDetailsModel.requestType) {
            "SUSPENDED" -> {
                simListViewHolder.requestTypeTv.text = mContext?.getString(R.string.app_suspend_request)
            }
            "ACTIVE" -> {
                simListViewHolder.requestTypeTv.text = mContext?.getString(R.string.app_activate_request)
            }
            "INVENTORY" -> {
                simListViewHolder.requestTypeTv.text = mContext?.getString(R.string.app_activate_request)
            }
        }

        // An error shows the refresh icon so the user can retry. Refreshing shows the playing
        // spinner, and success shows neither. The animation is paused whenever the spinner is
        // hidden.
        when (simDetailsModel.apiCallStatus) {
            "api_call_status_error" -> {
                simListViewHolder.refreshIv.visibility = View.VISIBLE
                simListViewHolder.refreshAnimationView.visibility = View.GONE
                simListViewHolder.refreshAnimationView.pauseAnimation()
            }
            "api_call_status_refreshing" -> {
                simListViewHolder.refreshIv.visibility = View.GONE
                simListViewHolder.refreshAnimationView.visibility = View.VISIBLE
                simListViewHolder.refreshAnimationView.playAnimation()
            }
            "api_call_status_success" -> {
                simListViewHolder.refreshIv.visibility = View.GONE
                simListViewHolder.refreshAnimationView.visibility = View.GONE
                simListViewHolder.refreshAnimationView.pauseAnimation()
            }
        }

    }

    inner class SimListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val simId: TextViewCustom = itemView.findViewById(R.id.sim_id_tv_custom)
        val simIpAddress: TextViewCustom = itemView.findViewById(R.id.sim_ip_tv)
        val simStatusTv: TextViewCustom = itemView.findViewById(R.id.sim_status_tv)
        val simStatusIv: ImageView = itemView.findViewById(R.id.sim_status_iv)
        val requestTypeTv: TextViewCustom = itemView.findViewById(R.id.request_type_tv)
        val refreshAnimationView: LottieAnimationView = itemView.findViewById(R.id.refresh_lottie)
        val refreshIv: ImageView = itemView.findViewById(R.id.request_item_refresh_iv)

        init {
            itemView.setOnClickListener {
                requestClickListener.onRequestListClick(simList[adapterPosition])
            }

            // The refresh goes ahead only when both network checks pass; otherwise a toast is
            // shown. After notifying the listener, the row switches to the spinner directly
            // without changing the model's apiCallStatus, so a rebind before updateSingle arrives
            // redraws the row from the stored status.
            refreshIv.setOnClickListener {
                if (Network.isNetworkEnabled(mContext) && Network.isNetworkAvailable(mContext)) {
                    requestClickListener.onRefreshClick(simList[adapterPosition])
                    refreshIv.visibility = View.GONE
                    refreshAnimationView.visibility = View.VISIBLE
                    refreshAnimationView.playAnimation()
                } else {
                    Toast.makeText(mContext, R.string.no_internet, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun updateList(simModelList: MutableList<SimDetailsModel>) {
        this.simList = simModelList
        notifyDataSetChanged()
    }

    /**
     * A null argument, or an msisdn not found in simList, does nothing. Otherwise status,
     * apiCallStatus and requestCompleteTime are copied onto the stored item, which stays the same
     * object, and only that row is redrawn. For example, with msisdns A, B and C in the list, an
     * update for B refreshes index 1, and its new apiCallStatus replaces the spinner that was set
     * on tap.
     */
    fun updateSingle(simDetailsModel: SimDetailsModel?) {
        if (simDetailsModel != null) {
            val simDetailsModel_ = simList.find { it.msisdn == simDetailsModel.msisdn }
            if (simDetailsModel_ != null) {
                simDetailsModel_.status = simDetailsModel.status
                simDetailsModel_.apiCallStatus = simDetailsModel.apiCallStatus
                simDetailsModel_.requestCompleteTime = simDetailsModel.requestCompleteTime
                notifyItemChanged(simList.indexOf(simDetailsModel_))
            }
        }
    }

    /**
     * Row taps report the whole SIM record. onRefreshClick is called only after the network checks
     * pass, and the row shows the spinner until an updateSingle for the same msisdn changes its
     * apiCallStatus.
     */
    interface RequestClickListener {
        fun onRequestListClick(simDetailsModel: SimDetailsModel)
        fun onRefreshClick(simDetailsModel: SimDetailsModel)
    }

}
