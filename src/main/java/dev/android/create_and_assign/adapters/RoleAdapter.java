/*
 * Shows a list of roles by username and marks the selected ones with a tick. Selection is a flag
 * stored on each Roles object in the list given to the constructor, and that list is also passed
 * to ArrayAdapter, so getView reads the same objects that the selection methods change. Both
 * single-choice and multiple-choice selection are supported.
 */
package dev.android.create_and_assign.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import dev.android.create_and_assign.R;
import dev.android.create_and_assign.models.Roles;

import java.util.List;

public class RoleAdapter extends ArrayAdapter<Roles> {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Roles> mRoleList;
    private ViewHolder holder;


    public RoleAdapter(Context context, int resource, List<Roles> roleList) {
        // ArrayAdapter receives the same list, so getItem returns the objects whose flags this
        // class sets.
        super(context, resource, roleList);

        mContext = context;
        mRoleList = roleList;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mRoleList.size();
    }


    public void setSelected(int pos, Boolean selected){

        // Positions at or past the end are ignored, and several roles can be selected this way.
        if(pos < mRoleList.size()){

            mRoleList.get(pos).setSelected(selected);
            notifyDataSetChanged();
        }
    }

    public void setSelectedOne(int pos, Boolean selected){

        // Every flag is cleared first, so at most one role stays selected; choosing 2 after 0
        // leaves only 2 set, and passing false clears them all.
        if(pos < mRoleList.size()){

            for(int k = 0; k < mRoleList.size(); k++) {

                mRoleList.get(k).setSelected(false);
            }

            mRoleList.get(pos).setSelected(selected);
            notifyDataSetChanged();
        }
    }

    public boolean getRoleSelected(int pos){

        // Positions out of range report false.
        if(pos < mRoleList.size()){

            return mRoleList.get(pos).getSelected();
        }

        return false;
    }

    /**
     * Returns the live list, so edits to it change what the adapter shows.
     */
    public List<Roles> getRoleList(){

        return mRoleList;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if(convertView == null) {

            convertView = mInflater.inflate(R.layout.custom_role_item, null);
            holder = new ViewHolder();

            holder.roleName = convertView.findViewById(R.id.roleName);
            holder.roleSelected = convertView.findViewById(R.id.imageSelected);

            // The context must be an Activity for this cast, and one of two drawables is picked
            // depending on the layout direction.
            if(Methods.isRTL((Activity) mContext)){

                holder.roleSelected.setImageDrawable(mContext.getDrawable(R.drawable.prev_ic));

            } else {

                holder.roleSelected.setImageDrawable(mContext.getDrawable(R.drawable.skip_inactive_ic));
            }
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Roles role = getItem(position);

        if(role != null) {

            holder.roleName.setText(role.getUsername());

            // Selected rows show the tick with the tint and color filter cleared, replacing the
            // drawable set at inflation, while unselected rows hide the icon.
            if(role.getSelected()){

                holder.roleSelected.setVisibility(View.VISIBLE);

                holder.roleSelected.setImageResource(R.drawable.tick1_ic);
                holder.roleSelected.clearColorFilter();
                holder.roleSelected.setImageTintList(null);

            } else {

                holder.roleSelected.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private class ViewHolder {

        TextViewNormal roleName;
        ImageView roleSelected;


    }

}
