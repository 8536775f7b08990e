/*
 * Shows customers in a RecyclerView, keeps one selected row and reports each tap to an
 * ItemClickListener. Binding fills the name, mobile and address, then picks the background by
 * comparing the row with selectedPosition. A tap redraws the old row and the new row, so only one
 * row looks selected. updateList swaps the whole list and redraws everything, while clearSelection
 * only resets the index and redraws nothing.
 */
package dev.android.create_and_assign.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import dev.android.create_and_assign.R
import dev.android.create_and_assign.models.CustomerModel

class CustomerListAdapter (
        private var mList: List<CustomerModel>,val itemlistener : ItemClickListener): RecyclerView.Adapter<CustomerListAdapter.ViewHolder>(){

    /**
     * -1 means no row is selected; the field holds a position rather than a customer, so after
     * updateList it marks whatever item now sits there.
     */
    private var selectedPosition = -1

    companion object{
        private const val classname = "CustomerListAdapter"
    }

    fun clearSelection() {
        selectedPosition = -1
    }

    interface ItemClickListener{
        fun onItemClick(customerSelected: CustomerModel)
    }

    fun updateList(custList : List<CustomerModel>){
        mList = custList
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder{
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.customer_list, parent, false)

        // Return a new holder instance
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            val item = mList[position]

            // A null field is cleared, so a recycled row never keeps the previous customer's
            // text.
            if (item.firstName != null && item.lastName != null) {
                // Both names must be present; if either one is null, the name line is blank.
                holder.txtName.text = item.firstName + " " + item.lastName
            } else {
                holder.txtName.text = ""
            }
            if (item.mobile != null) {
                holder.txtMobile.text = item.mobile
            } else {
                holder.txtMobile.text = ""
            }
            if (item.address != null) {
                holder.txtAddress.text = item.address
            } else {
                holder.txtAddress.text = ""
            }
            // Both branches set the background and the selected state, because a recycled view
            // keeps whatever its last bind gave it.
            if (selectedPosition == position) {
                holder.itemView.setBackgroundResource(R.drawable.rectangle_2)
                holder.itemView.isSelected = true
            } else {
                holder.itemView.setBackgroundResource(R.drawable.rectangle_44)
                holder.itemView.isSelected = false
            }
            // The listener reads holder.adapterPosition when tapped, so it uses the row's current
            // position rather than the one captured at bind time.
            holder.itemView.setOnClickListener {
                val previousItem = selectedPosition
                // Example: with row 2 selected and a tap on row 5, row 2 is redrawn plain,
                // selectedPosition becomes 5, the listener gets customer 5, and then row 5 is
                // redrawn highlighted.
                if (previousItem >= 0) {
                    notifyItemChanged(previousItem)
                }
                selectedPosition = holder.adapterPosition
                itemlistener.onItemClick(mList[holder.adapterPosition])
                notifyItemChanged(selectedPosition)

            }
        } catch (e: Exception) {
            // A failure while binding is only logged, so the row may be left partly filled.
            Log.e(classname, e.toString())
        }
    }

    class ViewHolder(view: View):RecyclerView.ViewHolder(view) {

        val txtName: TextView = itemView.findViewById<TextView>(R.id.txtName)
        val txtMobile: TextView = itemView.findViewById<TextView>(R.id.txtContact)
        val txtAddress: TextView = itemView.findViewById<TextView>(R.id.txtAddress)
    }


    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return mList.size
    }

}
