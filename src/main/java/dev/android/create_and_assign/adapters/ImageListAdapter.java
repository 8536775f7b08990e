/*
 * Keeps an editable list of ImageItems descriptions, with one EditText row per item and a delete
 * button. Typed text is written back into the list by a TextWatcher bound to the row's position.
 * addOptions appends an empty item and reports the new count to the Listener. The delete button
 * removes that row's item and reports the count only while items remain. The list passed to the
 * constructor is the one that gets changed, and getImageList returns that same list; editing and
 * deleting are allowed only when Preferences.getBuilder is true.
 */
package dev.android.create_and_assign.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.procedures.models.ImageItems;
import co.quanetro.apputils.EditTextNormal;

import dev.android.create_and_assign.R;

import java.util.List;

public class ImageListAdapter extends ArrayAdapter<ImageItems> {

    private Context mContext;
    private List<ImageItems> imageItemList;
    private LayoutInflater mInflater;
    private ViewHolder holder;
    private int optionId = 1;
    private Listener mListener;

    /**
     * getView inflates custom_option_item itself, so resIds only reaches the ArrayAdapter
     * superclass.
     */
    public ImageListAdapter(Context mContext, Listener mListener, int resIds, List<ImageItems> mOptionList) {
        super(mContext, resIds, mOptionList);
        this.mContext = mContext;
        imageItemList = mOptionList;
        this.mListener = mListener;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * @return list size
     */
    @Override
    public int getCount() {
        return imageItemList.size();
    }

    /**
     * add new option
     */
    public void addOptions() {
        ImageItems mOptions = new ImageItems();
        imageItemList.add(mOptions);
        optionId++;
        // The listener gets the count that includes the new item, so going from 2 items to 3
        // reports 3, before the rows are redrawn.
        mListener.onImageDataChanged(getCount());
        notifyDataSetChanged();
    }

    /**
     * update the data according to realtime user changes dynamically
     */
    public void updateFirstElementText(String trim) {
        // Does nothing for a null or empty list; otherwise it replaces item 0's description and
        // redraws, which rebinds row 0's text.
        if (imageItemList != null && imageItemList.size() > 0) {
            ImageItems imageItems = imageItemList.get(0);
            imageItems.setDescription(trim);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null both when the list is empty and when item 0 has no description.
     */
    public String getFirstElementText() {
        if (imageItemList != null && imageItemList.size() > 0) {
            ImageItems imageItems = imageItemList.get(0);
            return imageItems.getDescription();
        }
        return null;
    }

    public interface Listener {
        void onImageDataChanged(int count);
    }

    @Override
    public View getView(final int position, View cView, ViewGroup pGroup) {

        if (cView == null) {
            cView = mInflater.inflate(R.layout.custom_option_item, null);
            holder = new ViewHolder(cView);
            holder.optionText.setText(null);
            holder.deleteOptions.setTag(position);
            cView.setTag(holder);
        } else {
            holder = (ViewHolder) cView.getTag();
        }


        // The hint is the description string followed by the 1-based position, so position 10 gets
        // the number 11. Every branch below builds the same hint.
        int pos = position + 1;
        String posStr = String.valueOf(pos);
        if (posStr.equalsIgnoreCase("11") || posStr.equalsIgnoreCase("12") || posStr.equalsIgnoreCase("13")) {
            holder.optionText.setHint(mContext.getString(R.string.description) + " " + pos);
        } else {
            if (posStr.endsWith("1")) {
                holder.optionText.setHint(mContext.getString(R.string.description) + " " + pos);
            } else if (posStr.endsWith("2")) {
                holder.optionText.setHint(mContext.getString(R.string.description) + " " + pos);
            } else if (posStr.endsWith("3")) {
                holder.optionText.setHint(mContext.getString(R.string.description) + " " + pos);
            } else {
                holder.optionText.setHint(mContext.getString(R.string.description) + " " + pos);
            }
        }


        // A recycled row still carries the watcher for its old position. It is removed before the
        // row's text is set, otherwise the old item would take the new item's text, and before a
        // new one is added, otherwise typing would write into two items.
        CustomWatcher mWatcher = (CustomWatcher) holder.optionText.getTag();
        if (mWatcher != null) {
            holder.optionText.removeTextChangedListener(mWatcher);
        }
        // If the position is past the end or the item is null, the row keeps the text it already
        // had.
        if (imageItemList.size() > position && imageItemList.get(position) != null) {
            if (imageItemList.get(position).getDescription() != null) {
                holder.optionText.setText(imageItemList.get(position).getDescription().trim());
            } else {
                holder.optionText.setText(null);
            }
        }
        // The watcher stores the position it was bound with. Each redraw rebinds it, so it follows
        // items that shift after a delete.
        mWatcher = new CustomWatcher(position);
        holder.optionText.setTag(mWatcher);
        holder.optionText.addTextChangedListener(mWatcher);

        // Only the last row asks for focus, so after addOptions redraws the list, the new empty
        // row is the one to take focus.
        if (position == imageItemList.size() - 1) {

            holder.optionText.requestFocus();

        }
        // The handler uses the position captured at bind time and removes the first list entry
        // equal to that item.
        holder.deleteOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int positionId = (int) view.getTag();
                if (imageItemList.size() > position && imageItemList.get(position) != null) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), "PageName - CreateAndAssignScreen ButtonTapped  Delete", "");
                    imageItemList.remove(imageItemList.get(position));
                    optionId--;
                    notifyDataSetChanged();
                    // Deleting the last item does not call the listener, so it never receives a
                    // count of 0.
                    if (getCount() > 0) {
                        mListener.onImageDataChanged(getCount());
                    }
                }
            }
        });

        // The preference is read on every bind, so a change shows up the next time rows are
        // redrawn.
        if (Preferences.getBuilder(mContext)) {
            holder.deleteOptions.setVisibility(View.VISIBLE);
            holder.optionText.setClickable(true);
            holder.optionText.setFocusable(true);
        } else {
            holder.deleteOptions.setVisibility(View.GONE);
            holder.optionText.setClickable(false);
            holder.optionText.setFocusable(false);
        }

        return cView;
    }

    public List<ImageItems> getImageList() {
        return imageItemList;
    }

    /**
     * Writes text edits back into the list item at the position given when the watcher was
     * created.
     */
    private class CustomWatcher implements TextWatcher {

        private int positions;

        private CustomWatcher(int position) {
            this.positions = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            // If a delete has shrunk the list below this position, the write is skipped. Text is
            // stored trimmed, so "  cat " is saved as "cat".
            if (imageItemList.size() > positions && imageItemList.get(positions) != null) {
                imageItemList.get(positions).setDescription(editable.toString().trim());
            }

        }
    }

    private class ViewHolder {

        EditTextNormal optionText;
        ImageView deleteOptions;

        public ViewHolder(View convertView) {
            optionText = convertView.findViewById(R.id.option_text);
            deleteOptions = (ImageView) convertView.findViewById(R.id.deleteOptions);
        }
    }
}
