/*
 * Keeps an editable list of Options texts, with one EditText row per option and a delete button.
 * The hint depends on whether the options are radio or check options. Option ids are kept in
 * sequence: a new option takes the next id, and a delete renumbers all options from 1 in list
 * order. Text edits go into the list through a per-row TextWatcher, and the Listener is told the
 * count after an add and after a delete that leaves items. Editing and deleting are allowed only
 * when Preferences.getBuilder is true.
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
import com.quanetro.procedures.models.Options;
import co.quanetro.apputils.EditTextNormal;

import dev.android.create_and_assign.R;

import java.util.List;

public class OptionAdapter extends ArrayAdapter<Options> {

    private Context mContext;
    private List<Options> mOptionList;
    private LayoutInflater mInflater;
    private ViewHolder holder;
    /**
     * The next id to hand out. It starts after the options the adapter is given and goes up or
     * down with each add or delete, so new options continue the 1..n sequence.
     */
    private int optionId = 1;
    private Listener mListener;
    /**
     * Read in the ViewHolder constructor, so it sets the hint only when a row is inflated.
     */
    boolean isRadio = false;

    public OptionAdapter(Context mContext, Listener mListener, int resIds, List<Options> mOptionList, boolean isRadio) {
        super(mContext, resIds, mOptionList);
        this.mContext = mContext;
        this.mOptionList = mOptionList;
        this.mListener = mListener;
        this.isRadio = isRadio;
        // With 3 options passed in, the first added option gets id 4. The given options are not
        // renumbered here.
        this.optionId = mOptionList.size() + 1;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * @return list size
     */
    @Override
    public int getCount() {
        return mOptionList.size();
    }

    /**
     * add new option
     */
    public void addOptions() {
        Options mOptions = new Options();
        mOptions.setOptionId(optionId);
        mOptionList.add(mOptions);
        optionId++;
        // The listener gets the count that already includes the new option.
        mListener.onDataChanged(getCount());
        notifyDataSetChanged();
    }

    /**
     * Numbers options 1..n in list order. For example, deleting id 2 from ids 1,2,3,4 leaves
     * 1,2,3. A null or empty list is left as is.
     */
    private void resetId() {
        if (mOptionList != null && mOptionList.size() > 0) {
            int mId = 0;
            for (Options op : mOptionList) {
                op.setOptionId(++mId);
            }
        }
    }

    public interface Listener {
        void onDataChanged(int count);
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

        // A reused row's old watcher is detached first, so neither the text set below nor edits
        // reach the item the row showed before.
        CustomWatcher mWatcher = (CustomWatcher) holder.optionText.getTag();
        if (mWatcher != null) {
            holder.optionText.removeTextChangedListener(mWatcher);
        }
        // If the position is out of range or the option is null, the row keeps its current text.
        if (mOptionList.size() > position && mOptionList.get(position) != null) {
            if (mOptionList.get(position).getOptionText() != null) {
                holder.optionText.setText(mOptionList.get(position).getOptionText().trim());
            } else {
                holder.optionText.setText(null);
            }
        }
        // Bound to this position on each redraw, so edits go to whichever option now sits at this
        // row.
        mWatcher = new CustomWatcher(position);
        holder.optionText.setTag(mWatcher);
        holder.optionText.addTextChangedListener(mWatcher);

        // Only the last row requests focus, so a freshly added option gets focus after the redraw.
        if (position == mOptionList.size() - 1) {

            holder.optionText.requestFocus();

        }
        holder.deleteOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int positionId = (int) view.getTag();
                if (mOptionList.size() > position && mOptionList.get(position) != null) {
                    AppLogger.addLog("ButtonClick", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), "PageName - CreateAndAssignScreen ButtonTapped  Delete", "");
                    // Removal, renumbering and the decrement must run in this order. With 4
                    // options optionId is 5; after one delete resetId gives 1..3, and the
                    // decrement makes the next id 4.
                    removeFromList(mOptionList.get(position));
                    resetId();
                    optionId--;
                    notifyDataSetChanged();
                    // When the final option is removed the listener is not called, so it never
                    // sees 0.
                    if (getCount() > 0) {
                        mListener.onDataChanged(getCount());
                    }
                }
            }
        });

        // Checked on every bind, so a change applies at the next redraw.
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

    public List<Options> getOptionList() {
        return mOptionList;
    }

    /**
     * Removes the first entry equal to the given option. A null or empty list is left alone.
     */
    private void removeFromList(Options mOptions) {
        if (mOptionList != null && mOptionList.size() != 0) {
            mOptionList.remove(mOptions);
        }

    }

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

            // Stores the trimmed text, and skips the write if a delete has shrunk the list below
            // this position.
            if (mOptionList.size() > positions && mOptionList.get(positions) != null) {
                mOptionList.get(positions).setOptionText(editable.toString().trim());
            }

        }
    }

    private class ViewHolder {

        EditTextNormal optionText;
        ImageView deleteOptions;

        public ViewHolder(View convertView) {
            optionText = convertView.findViewById(R.id.option_text);
            deleteOptions = (ImageView) convertView.findViewById(R.id.deleteOptions);
            // The hint is fixed per inflated row from isRadio, choosing the check or radio caption
            // string.
            if (isRadio == false) {
                optionText.setHint(R.string.caa_enter_caption_check);
            } else
                optionText.setHint(R.string.caa_enter_caption_radio);

        }
    }
}
