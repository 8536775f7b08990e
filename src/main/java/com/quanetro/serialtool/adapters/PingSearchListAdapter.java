/*
 * Binds search result models into RecyclerView rows, each showing a title, a description, a
 * direction arrow and an icon chosen by the searchType fixed at construction. updateList replaces
 * the list reference and redraws, while clearList empties the current list in place. Tapping a row
 * hands its model at the current adapter position to the SearchAdapterListener. The Context is
 * captured in onCreateViewHolder and used during binding, so it comes from the RecyclerView's
 * parent.
 */
package com.quanetro.serialtool.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;
import com.quanetro.serialtool.R;
import com.quanetro.serialtool.models.PingSearchListModel;

import java.util.ArrayList;
import java.util.List;

public class PingSearchListAdapter extends RecyclerView.Adapter{

    private List<PingSearchListModel> pingSearchListModelList;
    private SearchAdapterListener listener;


    private Context mContext;
    /**
     * Read only in onBindViewHolder to pick the icon; values other than 100, 101 and 102 set no
     * icon.
     */
    private int searchType;//100 company //101 outlet //102 product

    public PingSearchListAdapter(SearchAdapterListener listener, int searchType) {
        this.listener = listener;
        this.searchType = searchType;
        this.pingSearchListModelList = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Captured here and used in onBindViewHolder, so binding depends on at least one view
        // holder having been created; it must be an Activity because of the RTL cast.
        mContext = parent.getContext();
        PingSearchViewHolder viewHolder = new PingSearchViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_role_list_main_one, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {


        final PingSearchListModel singlePingSearchListModel = pingSearchListModelList.get(position);
        PingSearchViewHolder viewHolder = (PingSearchViewHolder) holder;

        viewHolder.titleTv.setText(singlePingSearchListModel.getTitle());
        viewHolder.descriptionTv.setText(singlePingSearchListModel.getDescription());

        if (Methods.isRTL((Activity) mContext)) {
            viewHolder.imageRight.setImageDrawable(mContext.getDrawable(R.drawable.prev_ic));
        } else {
            viewHolder.imageRight.setImageDrawable(mContext.getDrawable(R.drawable.skip_inactive_ic));
        }

        // Types 100 and 102 both use the charger icon; with any other value a recycled row keeps
        // whatever icon it showed before.
        switch (searchType) {
            case 100:
                /*VENDOR ICON*/
                viewHolder.iconIv.setImageResource(R.drawable.charger_icon_small);
                break;
            case 101:
                /*OUTLET ICON*/
                viewHolder.iconIv.setImageResource(R.drawable.sim_icon_small);
                break;
            case 102:
                /*PRODUCT ICON*/
                viewHolder.iconIv.setImageResource(R.drawable.charger_icon_small);
                break;
        }

    }

    @Override
    public int getItemCount() {
        // Guards against updateList having been given null.
        if (pingSearchListModelList == null)
            return 0;
        return pingSearchListModelList.size();
    }


    /**
     * new list is set to this adapter model
     */
    public void updateList(List<PingSearchListModel> pingSearchListModelList) {

        // Stores the caller's list by reference, so clearList later empties that same list object.
        this.pingSearchListModelList = pingSearchListModelList;
        notifyDataSetChanged();
    }

    /**
     * clear the adapter, remove the existing items
     */
    public void clearList() {
        // Clears the shared list in place, which also empties the list held by whoever passed it
        // to updateList.
        pingSearchListModelList.clear();
        notifyDataSetChanged();
    }



    //adapter listener
    //this is the interface to notify the activity/fragment about the operations like on click
    public interface SearchAdapterListener {
        void onSearchItemClick(final PingSearchListModel singlePingSearchListModel);
    }

    public class PingSearchViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout parentRel;
        TextViewNormal titleTv;
        TextViewNormal descriptionTv;
        ImageView imageRight;

        ImageView iconIv;

        public PingSearchViewHolder(View itemView) {
            super(itemView);

            // parentRel is looked up but not used by the shown binding or click code.
            parentRel = (RelativeLayout) itemView.findViewById(R.id.parent_rel);
            titleTv = (TextViewNormal) itemView.findViewById(R.id.txtName1);
            descriptionTv = (TextViewNormal) itemView.findViewById(R.id.txtDescription1);
            iconIv = (ImageView) itemView.findViewById(R.id.imageRole1);
            imageRight = itemView.findViewById(R.id.imageRight);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than at bind time, so the listener
                    // gets the model now at that row even if items shifted after binding.
                    listener.onSearchItemClick(pingSearchListModelList.get(getAdapterPosition()));

                }
            });


        }
    }


}
