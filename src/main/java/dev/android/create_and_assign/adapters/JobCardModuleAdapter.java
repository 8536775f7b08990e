/*
 * Shows JobCardModel entries as rows with a name, a description, an image loaded by Glide and a
 * direction arrow. The arrow drawable is chosen once per inflated row from an RTL check, which
 * needs the context to be an Activity. Images go through Glide with a signature built from a time
 * stored in Preferences, so changing that time makes Glide treat every image as a new cache entry.
 */
package dev.android.create_and_assign.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import co.quanetro.apputils.Preferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import dev.android.create_and_assign.R;
import dev.android.create_and_assign.models.JobCardModel;

import java.util.List;

public class JobCardModuleAdapter extends BaseAdapter {

    private List<JobCardModel> modelList;
    private LayoutInflater mInflater;
    private ViewHolder holder;
    /**
     * Must be an Activity, because getView casts it for the RTL check.
     */
    private Context context;


    public JobCardModuleAdapter(List<JobCardModel> mList, Context mContext) {
        modelList = mList;
        context = mContext;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public JobCardModel getItem(int i) {
        return modelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View cView, ViewGroup viewGroup) {

        if (cView == null) {
            cView = mInflater.inflate(R.layout.custom_role_list_main_one, null);
            holder = new ViewHolder();
            holder.textName1 = (TextViewNormal) cView.findViewById(com.quanetro.procedures.R.id.txtName1);
            holder.textDescription1 = (TextViewNormal) cView.findViewById(com.quanetro.procedures.R.id.txtDescription1);
            holder.imageRole1 = (ImageView) cView.findViewById(com.quanetro.procedures.R.id.imageRole1);
            holder.imageRight = (ImageView) cView.findViewById(com.quanetro.procedures.R.id.imageRight);
            cView.setTag(holder);
            // The arrow is set only when a row is inflated; recycled rows keep it, which works
            // because the layout direction is the same for every row.
            if (Methods.isRTL((Activity) context)) {
                holder.imageRight.setImageDrawable(context.getDrawable(R.drawable.prev_ic));
            } else {
                holder.imageRight.setImageDrawable(context.getDrawable(R.drawable.skip_inactive_ic));
            }
        } else {
            holder = (ViewHolder) cView.getTag();
        }
        JobCardModel model = getItem(position);
        if (model != null) {
            if (model.getName() != null) {
                holder.textName1.setText(Methods.getStringFormatA(model.getName()));
            }
            if (model.getDescription() != null) {
                holder.textDescription1.setText(Methods.getStringFormatA(model.getDescription()));
            }

            // Whether to load is decided by getImage, but getImageSmall is what gets loaded. With
            // no image, any earlier load on a recycled row is cleared.
            if (model.getImage() != null && !model.getImage().isEmpty()) {
                Glide
                        .with(context)
                        .load(modelList.get(position).getImageSmall())
                        .apply(new RequestOptions().placeholder(com.quanetro.procedures.R.drawable.default_image_ic))
                        .apply(RequestOptions.signatureOf(new MediaStoreSignature("png", Preferences.getGlideSignatureTime(context), 1)))
                        .into(holder.imageRole1);
            } else {
                Glide.with(context).clear(holder.imageRole1);
            }
        }
        return cView;
    }


    /**
     * Holds the looked-up child views of one inflated row, stored in its tag.
     */
    private class ViewHolder {
        TextViewNormal textName1;
        TextViewNormal textDescription1;
        ImageView imageRole1;
        ImageView imageRight;

    }

}
