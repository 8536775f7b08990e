/*
 * Shows one row per job card with its sync state, choosing between a synced icon, a failure icon
 * and an animated syncing view, plus an incomplete label when the job is not done. The list passed
 * in is read directly for the count and the items.
 */
package com.quanetro.procedures.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.procedures.R;
import com.quanetro.procedures.utilities.GifMovieView;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.util.List;

/**
 * Adapter to show the sync items in list view
 */
public class SyncAdapter extends ArrayAdapter<MyJobCards> {
    private List<MyJobCards> myJobCardsList;
    private Context myContext;

    public SyncAdapter(@NonNull Context context, int resource, List<MyJobCards> jobCardsList) {
        super(context, resource, jobCardsList);
        myContext = context;
        myJobCardsList = jobCardsList;
    }

    @Override
    public int getCount() {
        return myJobCardsList.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Rows are recycled, but the child views are looked up again on every bind because no
        // holder is kept.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) myContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_sync_item, null);
        }

        // Any exception while binding is printed, and the row is returned as far as it got rather
        // than failing the list.
        try {
            TextViewNormal txtTitle = convertView.findViewById(R.id.txtTitle);
            TextViewNormal txtDesc = convertView.findViewById(R.id.txtDesc);
            ImageView image = convertView.findViewById(R.id.imageSync);
            GifMovieView gifMovieView = convertView.findViewById(R.id.gifSync);
            TextViewNormal incompleteTv = convertView.findViewById(R.id.incomplete_tv);

            MyJobCards item = myJobCardsList.get(position);

            // A null item leaves a recycled row showing the previous item's content.
            if (item != null) {
                txtTitle.setText(Methods.getStringFormatA(item.title));

                // Saved items always show the synced icon and text; hasJobDone only decides
                // whether the incomplete label appears.
                if (item.isSaved) {
                    if (!item.hasJobDone) {
                        txtDesc.setText(myContext.getString(R.string.pro_synced));
                        gifMovieView.setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);
                        image.setImageResource(R.drawable.synced);
                        incompleteTv.setVisibility(View.VISIBLE);
                    } else {
                        incompleteTv.setVisibility(View.GONE);
                        gifMovieView.setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);
                        incompleteTv.setVisibility(View.GONE);
                        image.setImageResource(R.drawable.synced);
                        txtDesc.setText(myContext.getString(R.string.pro_synced));
                    }
                } else {
                    // Failure is shown only when the item is in error and not syncing; an error
                    // item that is syncing again falls to the syncing branch.
                    if (item.isError && !item.isSyncing) {
                        gifMovieView.setVisibility(View.GONE);
                        image.setVisibility(View.VISIBLE);
                        image.setImageResource(R.drawable.fail_ic);
                        txtDesc.setText(myContext.getString(R.string.pro_sync_error));
                        incompleteTv.setVisibility(View.GONE);
                    } else {
                        // The GIF view carries the syncing animation, so the static image is
                        // hidden even though its drawable is still set.
                        gifMovieView.setVisibility(View.VISIBLE);
                        image.setVisibility(View.GONE);
                        image.setImageResource(R.drawable.syncing_ic);
                        txtDesc.setText(myContext.getString(R.string.pro_syncing));

                        // show the incomplete label only when the job is not marked as done
                        if (item.hasJobDone) {
                            incompleteTv.setVisibility(View.GONE);
                        } else {
                            incompleteTv.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
