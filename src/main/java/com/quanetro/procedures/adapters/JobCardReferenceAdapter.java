/*
 * Lists job card references, one row per JobCardReference, using the same row layout as the
 * template list. The adapter keeps its own list reference, shared by getCount, getItem and
 * updateList, and getView fills each reused row from the reference at that position. The
 * reference's name goes into the holder's textDescription view and its description into textName.
 * The image comes from the reference, then from a default image stored in Preferences, then from
 * the bundled drawable.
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
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.util.List;

public class JobCardReferenceAdapter extends ArrayAdapter<JobCardReference> {
    private ViewHolder holder;
    private Context mContext;
    /**
     * Fallback image, read from Preferences once at construction.
     */
    private String image;
    private LayoutInflater mInflater;
    private List<JobCardReference> mObjects;

    public JobCardReferenceAdapter(Context context,
                                   int textViewResourceId, List<JobCardReference> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.mObjects = objects;
        mInflater = LayoutInflater.from(context);
        image = Preferences.getImage(mContext);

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
            holder = new ViewHolder();
            holder.textName = convertView.findViewById(R.id.txtName2);
            holder.textDescription = convertView.findViewById(R.id.txtDescription2);
            holder.imageRole = convertView.findViewById(R.id.imageRole2);
            holder.imageRight = convertView.findViewById(R.id.imageRight);
            // Chosen once per inflated row; the cast requires the context to be an Activity.
            if (Methods.isRTL((Activity) mContext)) {
                holder.imageRight.setImageDrawable(this.mContext.getDrawable(R.drawable.prev_ic));
            } else
                holder.imageRight.setImageDrawable(this.mContext.getDrawable(R.drawable.skip_inactive_ic));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        JobCardReference jobCardReference = getItem(position);
        if (jobCardReference != null) {
            if (jobCardReference.getName() != null) {
                holder.textDescription.setText((Methods.getStringFormatA(jobCardReference.getName().trim())));
            }
            if (jobCardReference.getDescription() != null) {
                // Only when the prefix matches this fixed host string is the reference id added
                // after two spaces, so a description "Valve" with id 7 shows as "Valve  7". A null
                // description leaves the view untouched.
                if (co.quanetro.apputils.Methods.getPrefixUrl().equalsIgnoreCase
                        ("https://backup-host.example/")) {
                    holder.textName.setText(Methods.getStringFormatA(jobCardReference.getDescription().trim())
                            + "  " + jobCardReference.getId());
                } else {
                    holder.textName.setText((Methods.getStringFormatA(jobCardReference.getDescription().trim())));
                }

            }

            if (jobCardReference.getImage() != null && !jobCardReference.getImage().isEmpty()) {
                Glide.with(mContext).load(jobCardReference.getImage())
                        .apply(new RequestOptions().placeholder(R.drawable.default_image_ic))
                        .apply(RequestOptions.signatureOf(new MediaStoreSignature("png",
                                Preferences.getGlideSignatureTime(mContext), 1))).into(holder.imageRole);
            } else {
                // With no image at all, the row shows the default image.
                if (image != null && !image.isEmpty()) {
                    Glide.with(mContext).load(image)
                            .apply(new RequestOptions().placeholder(R.drawable.default_image_ic))
                            .apply(RequestOptions.signatureOf(new MediaStoreSignature("png",
                                    Preferences.getGlideSignatureTime(mContext), 1))).into(holder.imageRole);
                } else {
                    // Cancels any pending Glide load into this recycled view, so a late result
                    // cannot replace the default drawable.
                    Glide.with(mContext).clear(holder.imageRole);
                    holder.imageRole.setImageResource(R.drawable.default_image_ic);
                }
            }
        }
        return convertView;
    }

    /**
     * Null is ignored; otherwise the list reference is replaced and the rows are redrawn. getCount
     * and getItem read this same reference.
     */
    public void updateList(List<JobCardReference> jobCardReferenceList) {
        if (jobCardReferenceList != null) {
            this.mObjects = jobCardReferenceList;
            this.notifyDataSetChanged();
        }

    }

    /**
     * Reads mObjects rather than the superclass's list, so it stays in step with updateList.
     */
    @Override
    public JobCardReference getItem(int position) {
        return mObjects.get(position);
    }

    private class ViewHolder {
        TextViewNormal textDescription;
        TextViewNormal textName;
        ImageView imageRole;
        ImageView imageRight;

    }
}
