/*
 * Lists leads in a RecyclerView, one line of text each, keeps a single selected row and passes the
 * tapped lead to a LeadItemClickListener. Binding builds the line from the created date, type,
 * status and id, and highlights the row that matches selectedPosition. A tap redraws the previous
 * row and the new row. The list is fixed at construction, because leadList is read-only and no
 * method replaces it.
 */
package dev.android.create_and_assign.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.quanetro.apputils.Methods
import com.quanetro.procedures.utilities.TextViewNormal

import dev.android.create_and_assign.R
import dev.android.create_and_assign.models.LeadListDataModel

class LeadListAdapter(
    private val leadList: List<LeadListDataModel>,
    val leadItemListener: LeadItemClickListener,
    val leadWrongListener: OnLeadWrongListener
) : RecyclerView.Adapter<LeadListAdapter.LeadListViewHolder>() {

    private var selectedPosition = -1
    private val classname = "CustomerListAdapter"
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeadListViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(
            R.layout.item_select_lead, parent, false
        )
        return LeadListViewHolder(view)
    }

    override fun onBindViewHolder(holder: LeadListViewHolder, position: Int) {
        try {
            val leadListData = leadList[position]

            // The type is written into the list's own model object, so every lead shows
            // Installation, and the listener later receives the lead with that type set.
            leadListData.leadType = "Installation"

            val createdOnDate= if (leadListData.createdOn!=null) Methods.dateConversion( leadListData.createdOn) else  ""

            val leadType = leadListData.leadType

            val status =  if (leadListData.status!=null) leadListData.status else ""

            val leadid = leadListData.leadId.toString()

            // With createdOn and status both null and leadId 42, the line reads " Installation
            // 42", because the separating spaces stay in place.
            holder.leadInfo.text = "$createdOnDate $leadType $status $leadid"

            if (selectedPosition == position) {
                holder.itemView.isSelected = true
                holder.itemView.setBackgroundResource(R.drawable.rectangle_11)
            } else {
                holder.itemView.isSelected = false
                holder.itemView.setBackgroundResource(R.color.white)
            }

            // The click handler reads adapterPosition when the tap happens, so the selected index
            // and the lead handed to the listener match the row's current place.
            holder.itemView.setOnClickListener {
                val previousItem = selectedPosition
                if (previousItem >= 0) {
                    notifyItemChanged(previousItem)
                }
                selectedPosition = holder.adapterPosition
                leadItemListener.onLeadItemClick(leadList[holder.adapterPosition])
                notifyItemChanged(selectedPosition)
            }
        } catch (e: Exception) {
            Log.e(classname, e.toString())
        }

    }

    override fun getItemCount(): Int {
        return leadList.size
    }

    class LeadListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The view is looked up as TextViewNormal but held as TextView, so the holder relies only
         * on TextView members.
         */
        val leadInfo: TextView = itemView.findViewById<TextViewNormal>(R.id.text_view_select_lead_details)
    }

    interface LeadItemClickListener{
        fun onLeadItemClick(leadSelected: LeadListDataModel)
    }
    interface OnLeadWrongListener{
        fun onLeadSomethingWrong()
    }

}
