/*
 * Fills a list with a fixed set of ability rows, each pairing a title string resource with an icon
 * drawable by index. The constructor builds the list once from two parallel lists. getView
 * inflates custom_procedure_item, caches its two views in a ViewHolder and shows only the parts of
 * a row that have a value. The last entry has a null title and a null icon, so its row shows
 * neither.
 */
package dev.android.create_and_assign.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quanetro.procedures.utilities.TextViewNormal;

import dev.android.create_and_assign.R;
import dev.android.create_and_assign.models.Ability;

import java.util.ArrayList;
import java.util.List;

public class AbilityTypeAdapter extends BaseAdapter {

    private Activity context;
    private List<Ability> mList;
    private LayoutInflater mInflater;
    /**
     * Shared by every getView call and reassigned at the start of each one, so it always refers to
     * the row being bound.
     */
    private ViewHolder holder;

    public AbilityTypeAdapter(Activity mContext) {
        context = mContext;
        // getAbilityList reads strings through context, so context must be assigned before this
        // call.
        mList = getAbilityList();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Ability getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {

        // The list is fixed after construction, so a position is a stable id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A null view means nothing can be recycled: inflate the row and store its looked-up
        // children in the tag so reused rows skip findViewById.
        if (view == null) {
            view = mInflater.inflate(R.layout.custom_procedure_item, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextViewNormal) view.findViewById(R.id.roleName);
            holder.imageView = (ImageView) view.findViewById(R.id.imageRole);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Ability model = getItem(i);
        // Both parts are hidden first, so a recycled row that showed another item's title or icon
        // does not keep it when this item's value is null.
        holder.txtTitle.setVisibility(View.GONE);
        holder.imageView.setVisibility(View.GONE);
        if (model != null) {
            if (model.getName() != null) {
                holder.txtTitle.setText(model.getName());
                holder.txtTitle.setVisibility(View.VISIBLE);
            }
            if (model.getResId() != null) {
                holder.imageView.setImageResource(model.getResId());
                holder.imageView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    private class ViewHolder {

        TextViewNormal txtTitle;
        ImageView imageView;

    }

    /**
     * Pairs titles and icons by index. The title count drives the loop, so the icon list needs at
     * least as many entries or get(i) throws; both lists currently have 12 entries.
     */
    private List<Ability> getAbilityList() {
        List<Ability> mAbilityList = new ArrayList<>();
        List<String> mTitle = abilityTitle();
        List<Integer> mIcons = abilityIcons();
        for (int i = 0; i < mTitle.size(); i++) {
            mAbilityList.add(new Ability(mTitle.get(i), mIcons.get(i)));
        }
        return mAbilityList;
    }

    private List<String> abilityTitle() {
        List<String> mTitle = new ArrayList<>();
        mTitle.add(context.getResources().getString(R.string.take_image));
        mTitle.add(context.getResources().getString(R.string.take_video));
        mTitle.add(context.getResources().getString(R.string.pick_location));
        mTitle.add(context.getResources().getString(R.string.scan_barcode));
        mTitle.add(context.getResources().getString(R.string.message));
        mTitle.add(context.getResources().getString(R.string.text));
        mTitle.add(context.getResources().getString(R.string.number));
        mTitle.add(context.getResources().getString(R.string.check_box));
        mTitle.add(context.getResources().getString(R.string.radio_button));
        mTitle.add(context.getResources().getString(R.string.regex));
        mTitle.add(context.getResources().getString(R.string.pick_date));
        // A null title; getView leaves the text view hidden for this entry.
        mTitle.add(null);
        return mTitle;
    }

    private List<Integer> abilityIcons() {
        List<Integer> mIcons = new ArrayList<>();
        mIcons.add(R.drawable.camera);
        mIcons.add(R.drawable.video);
        mIcons.add(R.drawable.location);
        mIcons.add(R.drawable.barcode);
        mIcons.add(R.drawable.msg);
        mIcons.add(R.drawable.text);
        mIcons.add(R.drawable.number);
        mIcons.add(R.drawable.check);
        mIcons.add(R.drawable.radio);
        mIcons.add(R.drawable.regex);
        mIcons.add(R.drawable.date);
        // A null icon, matching the null title above; getView leaves the image hidden for this
        // entry.
        mIcons.add(null);
        return mIcons;
    }


}
