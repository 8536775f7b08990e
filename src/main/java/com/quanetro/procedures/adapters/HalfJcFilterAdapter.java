/*
 * Shows a list of filter codes as rows, each with a translated title and an icon. getView reuses
 * rows through a ViewHolder kept in the view's tag and maps the code to a string resource with
 * getTitleString. It loads the icon with Glide: the "Recent" code uses a bundled drawable, and
 * every other code uses a remote small.png under a path built from Methods.getPrefixUrl() and the
 * code. Both loads share a placeholder and a cache signature based on
 * Preferences.getGlideSignatureTime, so a new signature time makes Glide load the icons again
 * instead of reusing its cache.
 */
package com.quanetro.procedures.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.quanetro.procedures.R;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.util.List;

public class HalfJcFilterAdapter extends ArrayAdapter<String> {
    private LayoutInflater mInflater;
    private List<String> mList;
    /**
     * Shared field reassigned on every getView call; it only carries the holder of the row
     * currently being bound.
     */
    private ViewHolder holder;
    private Context mContext;

    public HalfJcFilterAdapter(Context context, int textViewResourceId, List<String> list) {
        super(context, textViewResourceId, list);
        mContext = context;
        mList = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Reads the list given to the constructor, the same instance passed to the superclass.
        return mList.size();
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.filter_list_item, null);
            holder = new ViewHolder();
            holder.textTitle = (TextViewNormal) convertView.findViewById(R.id.filter_name_tv);
            holder.iconImage = (ImageView) convertView.findViewById(R.id.image_filter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The code must not be null, because the switch in getTitleString and the equalsIgnoreCase
        // call below would both throw.
        final String filterType = getItem(position);
        String filterTitle = getTitleString(filterType);


        // The icon check ignores case but getTitleString does not, so "recent" gets the recent
        // icon and an empty title.
        if (filterType.equalsIgnoreCase("Recent")) {
            Glide.with(mContext).load(R.drawable.builder_blue_recent)
                    .apply(new RequestOptions().placeholder(R.drawable.default_image_ic))
                    .apply(RequestOptions.signatureOf(new MediaStoreSignature("png", Preferences.getGlideSignatureTime(mContext), 1)))
                    .into(holder.iconImage);
        } else {
            Glide.with(mContext).load(Methods.getPrefixUrl() + "gnrgywebsite/ForAppPurpose/icons/Multitool/" + filterType + "/small.png")
                    .apply(new RequestOptions().placeholder(R.drawable.default_image_ic))
                    .apply(RequestOptions.signatureOf(new MediaStoreSignature("png", Preferences.getGlideSignatureTime(mContext), 1)))
                    .into(holder.iconImage);
        }

        holder.textTitle.setText(filterTitle);

        return convertView;
    }

    /**
     * Maps each known code to its string resource; any other code yields an empty string, which
     * shows as a blank title.
     */
    private String getTitleString(String baseFilterTitle) {
        String resultTitle = "";
        switch (baseFilterTitle) {
            case "Recent":
                resultTitle = mContext.getString(R.string.recent);
                break;
            case "GS":
                resultTitle = mContext.getString(R.string.pro_survey);
                break;
            case "GFA":
                resultTitle = mContext.getString(R.string.pro_f_assembly);
                break;
            case "GSA":

                resultTitle = mContext.getString(R.string.pro_s_assembly);
                break;
            case "GR":

                resultTitle = mContext.getString(R.string.pro_repair);
                break;

            case "GFT":

                resultTitle = mContext.getString(R.string.proc_functional_test);
                break;
            case "GVT":

                resultTitle = mContext.getString(R.string.proc_visual_test);
                break;
            case "GI":
                resultTitle = mContext.getString(R.string.pro_installation);
                break;
            case "GMP":
                resultTitle = mContext.getString(R.string.proc_main_bord_program);
                break;

            case "GCA":
                resultTitle = mContext.getString(R.string.pro_c_assembly);
                break;
            case "GP":
                resultTitle = mContext.getString(R.string.proc_packaging);
                break;
            case "GLT":
                resultTitle = mContext.getString(R.string.proc_load_test);
                break;
        }
        return resultTitle;
    }

    @Override
    public String getItem(int position) {
        return mList.get(position);
    }

    private class ViewHolder {
        TextViewNormal textTitle;
        ImageView iconImage;
    }


}
