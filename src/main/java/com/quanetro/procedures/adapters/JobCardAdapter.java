/*
 * Shows job card templates in a list, one row per template with name, description, image and a
 * trailing arrow, plus an edit icon when the adapter is in assignment mode. The mode flag set
 * through isFromJobCardAssignment decides at bind time whether the edit icon or the arrow is
 * visible. A tap on the edit icon hands that row's template to the EditJobCardListener given at
 * construction. Each row's image comes from the template, then from a fallback image read from
 * Preferences when the adapter is created, then from the bundled default.
 */
package com.quanetro.procedures.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import co.quanetro.apputils.Preferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.quanetro.procedures.R;
import com.quanetro.procedures.models.JobCardTemplate;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.util.List;

/**
 * Custom class of listview to show jobcard list.
 */
public class JobCardAdapter extends ArrayAdapter<JobCardTemplate> {
    /**
     * Receives taps on the edit icon; it is public, so callers can replace it after construction.
     */
    public EditJobCardListener editJobCardListener;
    private ViewHolderTwo holder;
    private Context mContext;
    /**
     * Fallback image, read once in the constructor; later changes to the stored value are not seen
     * by this adapter.
     */
    private String image;
    private LayoutInflater mInflater;
    private List<JobCardTemplate> mObjects;
    /**
     * False until isFromJobCardAssignment is called; getView reads it on every bind.
     */
    private boolean isFromJobCardAssignment = false;


    public JobCardAdapter(Context context,
                          int textViewResourceId, List<JobCardTemplate> objects,
                          EditJobCardListener listener) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.mObjects = objects;
        mInflater = LayoutInflater.from(context);
        image = Preferences.getImage(mContext);
        editJobCardListener = listener;

    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_jobcard_item, null);
            holder = new ViewHolderTwo();
            holder.textName2 = convertView.findViewById(R.id.txtName2);
            holder.textDescription2 = convertView.findViewById(R.id.txtDescription2);
            holder.imageRole2 = convertView.findViewById(R.id.imageRole2);
            holder.imageRight = convertView.findViewById(R.id.imageRight);
            holder.imageEdit = convertView.findViewById(R.id.imageEdit);
            // Set once when the row is inflated, because the direction is the same for every row;
            // the cast requires the context to be an Activity.
            if (Methods.isRTL((Activity) mContext)) {
                holder.imageRight.setImageDrawable(this.mContext.getDrawable(R.drawable.prev_ic));
            } else
                holder.imageRight.setImageDrawable(this.mContext.getDrawable(R.drawable.skip_inactive_ic));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderTwo) convertView.getTag();
        }
        JobCardTemplate template = getItem(position);
        // In assignment mode the edit icon shows only for templates with a non-blank file name.
        // The arrow is made INVISIBLE rather than GONE, so it still takes up its space in the row.
        if (isFromJobCardAssignment) {
            if (template != null && template.getFileName() != null && !template.getFileName().trim().isEmpty()) {
                holder.imageEdit.setVisibility(View.VISIBLE);
            } else {
                holder.imageEdit.setVisibility(View.GONE);
            }
            holder.imageRight.setVisibility(View.INVISIBLE);
        } else {
            holder.imageEdit.setVisibility(View.GONE);
            holder.imageRight.setVisibility(View.VISIBLE);
        }

        if (template != null) {
            // Set on every bind so that a recycled row reports its current template, not the
            // template it showed first.
            holder.imageEdit.setOnClickListener(v -> editJobCardListener.clickedEditJobCard(template));

            if (template.getName() != null) {
                holder.textName2.setText(Methods.getStringFormatA(template.getName().trim()));
            }
            if (template.getDescription() != null) {
                holder.textDescription2.setText(Methods.getStringFormatA(template.getDescription().trim()));
            }

            if (template.getImage() != null && !template.getImage().isEmpty()) {
                Glide.with(mContext).load(template.getImage())
                        .apply(new RequestOptions().placeholder(R.drawable.default_image_ic))
                        .apply(RequestOptions.signatureOf(new MediaStoreSignature("png",
                                Preferences.getGlideSignatureTime(mContext), 1))).into(holder.imageRole2);
            } else {
                // With no template image and no fallback, the row shows the default image.
                if (image != null && !image.isEmpty()) {
                    Glide.with(mContext).load(image)
                            .apply(new RequestOptions().placeholder(R.drawable.default_image_ic))
                            .apply(RequestOptions.signatureOf(new MediaStoreSignature("png",
                                    Preferences.getGlideSignatureTime(mContext), 1))).into(holder.imageRole2);
                } else {
                    // Clearing cancels any Glide load still pending for this recycled view, which
                    // could otherwise finish later and replace the default image.
                    Glide.with(mContext).clear(holder.imageRole2);
                    holder.imageRole2.setImageResource(R.drawable.default_image_ic);
                }
            }
        }
        return convertView;
    }

    /**
     * The new mode applies to rows bound after the call; rows already drawn change only when the
     * list is redrawn.
     */
    public void isFromJobCardAssignment(boolean isFromJobCardAssignment) {
        this.isFromJobCardAssignment = isFromJobCardAssignment;
    }


    /**
     * Implemented by the screen that owns the list, to react to taps on the edit icon.
     */
    public interface EditJobCardListener {
        void clickedEditJobCard(JobCardTemplate jobCardTemplate);
    }

    private class ViewHolderTwo {
        TextViewNormal textDescription2;
        TextViewNormal textName2;
        ImageView imageRole2;
        ImageView imageRight;
        ImageView imageEdit;

    }
}
