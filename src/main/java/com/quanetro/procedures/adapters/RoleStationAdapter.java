/*
 * Renders a list of roles or stations, one row per item, with a name, description, image, a count
 * of matching job card references and either an arrow or a not-supported marker. Rows are recycled
 * through a view holder kept in each row's tag. Whether a row is marked not supported depends on a
 * feature code and two permission objects, which updateFeatureCode sets together. getView reads
 * them only when a row is bound, so a change shows only after the rows are bound again. When the
 * charger option flag is set, the first two rows get fixed icons and no counter.
 */
package com.quanetro.procedures.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.quanetro.apputils.Preferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.quanetro.dbmodule.dbmodels.Permissions;
import com.quanetro.procedures.R;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.models.RoleStation;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.util.List;

public class RoleStationAdapter extends ArrayAdapter<RoleStation> {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<RoleStation> mObjects;
    /**
     * Null until updateFeatureCode is called; while it is null every row is shown as supported.
     */
    String featureCode = null;
    private boolean isMchargerOption;
    /**
     * Read only when the feature code is GCC; null is handled the same as a type of None.
     */
    Permissions permissionsConfigure=null;
    /**
     * Read only when the feature code is GST; a row is enabled only when its type is neither None
     * nor View.
     */
    Permissions permissionsRemote=null;

    /**
     * May be null or empty, in which case no row shows a counter.
     */
    private List<JobCardReference> jobCardReferenceList;

    public RoleStationAdapter(Context context, int resource, List<RoleStation> objects,boolean isMchargerOption,
                              List<JobCardReference> jobCardReferenceList) {
        super(context, resource, objects);
        mContext = context;
        mObjects = objects;
        this.isMchargerOption=isMchargerOption;
        mInflater = LayoutInflater.from(context);
        this.jobCardReferenceList = jobCardReferenceList;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderOne holder;
        if (convertView == null) {

            // Inflated without a parent, so the layout attributes on the row's root element are
            // not applied from the list.
            convertView = mInflater.inflate(R.layout.custom_role_list_main_one, null);
            holder = new ViewHolderOne();

            holder.textName1 = (TextViewNormal) convertView.findViewById(R.id.txtName1);
            holder.textDescription1 = (TextViewNormal) convertView.findViewById(R.id.txtDescription1);
            holder.imageRole1 = convertView.findViewById(R.id.imageRole1);
            holder.imageRight = convertView.findViewById(R.id.imageRight);
            holder.assignedCounter = convertView.findViewById(R.id.assignedCounterTv);
            holder.assignedCounterRel = convertView.findViewById(R.id.assinCounterRelative);
            holder.layoutNotSupport=convertView.findViewById(R.id.layoutNotSupport);
            holder.viewRelative=convertView.findViewById(R.id.viewRelative);

            // setting up proper image drawable on rtl enabled devices for Arabic language
            if (Methods.isRTL((Activity) mContext)) {
                // The arrow is picked once, when the row is inflated. The RTL test casts the
                // context to Activity, so the adapter must be built with an Activity context.
                holder.imageRight.setImageDrawable(mContext.getDrawable(R.drawable.prev_ic));
            } else {
                holder.imageRight.setImageDrawable(mContext.getDrawable(R.drawable.skip_inactive_ic));
            }

            // The holder is stored once per new row and read back when the row is recycled, so the
            // child lookups run only at inflation.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolderOne) convertView.getTag();
        }

        RoleStation rs = getItem(position);

        // Every branch below sets both the not-supported layout and the arrow, so a recycled row
        // never keeps the state of the item it showed before.
        if(featureCode!=null) {
            if (featureCode.equalsIgnoreCase("GCC")) {

                // For GCC, a missing configure permission or a type of None (any case) marks every
                // row not supported; otherwise only the four codes below are marked.
                if (permissionsConfigure==null || permissionsConfigure.type.equalsIgnoreCase("None")) {
                    holder.layoutNotSupport.setVisibility(View.VISIBLE);
                    holder.imageRight.setVisibility(View.INVISIBLE);
                } else {
                    // The code is switched on before rs is null-checked further down, so rows
                    // reaching this point need a non-null item with a non-null code.
                    switch (rs.getCode()) {
                        case "GRAHC":
                        case "GRAHS":
                        case "GRAVP":
                        case "GRAVW":
                            // function based on local codes to make the row enable /disable dynamically
                            holder.layoutNotSupport.setVisibility(View.VISIBLE);
                            holder.imageRight.setVisibility(View.INVISIBLE);
                            break;

                        default:
                            holder.layoutNotSupport.setVisibility(View.GONE);
                            holder.imageRight.setVisibility(View.VISIBLE);
                            break;
                    }
                }

            }else if (featureCode.equalsIgnoreCase("GST")) {
                // For GST, a missing remote permission or a type of None or View (any case)
                // disables the row; any other type enables it.
                if (permissionsRemote != null) {
                    if (!permissionsRemote.type.equalsIgnoreCase("None")
                            && !permissionsRemote.type.equalsIgnoreCase("View")) {
                        holder.layoutNotSupport.setVisibility(View.GONE);
                        holder.imageRight.setVisibility(View.VISIBLE);
                    } else {
                        // function based on local codes to make the row enable /disable dynamically
                        holder.layoutNotSupport.setVisibility(View.VISIBLE);
                        holder.imageRight.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.layoutNotSupport.setVisibility(View.VISIBLE);
                    holder.imageRight.setVisibility(View.INVISIBLE);
                }
            }else{
                // function based on local codes to make the row enable /disable dynamically
                    holder.layoutNotSupport.setVisibility(View.GONE);
                    holder.imageRight.setVisibility(View.VISIBLE);
            }
        }else{
            // function based on local codes to make the row enable /disable dynamically
                holder.layoutNotSupport.setVisibility(View.GONE);
                holder.imageRight.setVisibility(View.VISIBLE);
        }

        if (rs != null) {
            // displaying counters of role / stations
            if (jobCardReferenceList != null && jobCardReferenceList.size() > 0) {
                // For example, three references whose module id equals this item's feature id and
                // whose station id equals its id give a counter of 3; 150 matches would show as
                // 99+.
                int counter = getCounter(rs.featureId, rs.id);
                if (counter > 0) {
                    holder.assignedCounterRel.setVisibility(View.VISIBLE);
                    if (counter <= 99) {
                        holder.assignedCounter.setText(String.valueOf(counter));
                    } else {
                        holder.assignedCounter.setText("99+");
                    }
                } else {
                    holder.assignedCounterRel.setVisibility(View.GONE);
                }
            } else {
                holder.assignedCounterRel.setVisibility(View.GONE);
            }

            if (rs.getName() != null)
                holder.textName1.setText(Methods.getStringFormatA(rs.getName()));

            if (rs.getDesc() != null)
                holder.textDescription1.setText(Methods.getStringFormatA(rs.getDesc()));


            //checking if resource id/url is not null

            if (rs.getImage() != null && !rs.getImage().isEmpty()) {

                // Glide gets the application context, so the load is not tied to an activity
                // lifecycle. The signature built from the stored Glide time changes the cache key
                // whenever that time changes.
                if(mContext!=null && mContext.getApplicationContext()!=null) {
                    // loading roles/station image using glide library
                    Glide.with(mContext.getApplicationContext())
                            .load(rs.getImage())
                            .apply(new RequestOptions().placeholder(R.drawable.default_image_ic))
                            .apply(RequestOptions.signatureOf(new MediaStoreSignature("png", Preferences.getGlideSignatureTime(mContext), 1)))
                            .into(holder.imageRole1);
                }
            } else {
                // Without an image a recycled row shows the default image, not the previous one.
                Glide.with(holder.imageRole1).clear(holder.imageRole1);
                holder.imageRole1.setImageResource(R.drawable.default_image_ic);
            }

            if(isMchargerOption){
                // fixed icons for the charger options, without counters
                holder.assignedCounterRel.setVisibility(View.GONE);

                // Only positions 0 and 1 get fixed icons; other rows keep whatever the image
                // branch above set.
                if (position == 0) {

                    holder.imageRole1.setImageResource(R.drawable.configure_charger);

                } else if (position == 1) {

                    holder.imageRole1.setImageResource(R.drawable.request_remote_support);

                }

            }
        }

        return convertView;
    }


    /**
     * Caches a row's child views so that getView can rebind a recycled row without looking them up
     * again.
     */
    private class ViewHolderOne {
        TextViewNormal textName1;
        TextViewNormal textDescription1;
        ImageView imageRole1, imageRight;
        TextViewNormal assignedCounter;
        RelativeLayout assignedCounterRel,viewRelative;
        LinearLayout layoutNotSupport;
    }

    // method to get counter for roles and stations
    private int getCounter(int featureId, int stationId) {
        // A reference listed twice is counted twice; with no match the result stays 0, which hides
        // the counter.
        int result = 0;
        // check if job card referemce list is not null, loop through all the items inside the list and find out based on featureId and stationId
        if (jobCardReferenceList != null && jobCardReferenceList.size() > 0) {
            for (int i = 0; i < jobCardReferenceList.size(); i++) {
                if (jobCardReferenceList.get(i).getModuleId() == featureId && jobCardReferenceList.get(i).getStationId() == stationId) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Stores the feature code that getView compares with GCC and GST, along with the permissions
     * each of those branches reads; all three are replaced together, and nulls are accepted.
     */
    public void updateFeatureCode(String featureId,Permissions permissionsConfigure,Permissions permissionsRemote){
        this.featureCode=featureId;
        this.permissionsConfigure=permissionsConfigure;
        this.permissionsRemote=permissionsRemote;
    }

}
