/*
 * Supplies regex suggestions from a fixed list of RegexText options, showing each option's name
 * and pattern and narrowing the list by a typed query. The full list is kept separately from the
 * shown suggestions; CustomFilter builds a new match list from the full list, and publishResults
 * swaps it in. getCount, getItem and getView all read the current suggestions.
 */
package dev.android.create_and_assign.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quanetro.procedures.utilities.TextViewNormal;

import dev.android.create_and_assign.R;
import dev.android.create_and_assign.models.RegexText;

import java.util.ArrayList;
import java.util.List;

public class RegexAdapter extends ArrayAdapter<String> implements Filterable {

    /**
     * The items currently shown; it starts as a copy of every option and is replaced on each
     * filter run.
     */
    private List<RegexText> suggestions = new ArrayList<>();
    /**
     * The full option list that every filter run searches.
     */
    private List<RegexText> mOptionList;
    private Filter filter = new CustomFilter();
    private Context mContext;
    private LayoutInflater mInflater;
    private ViewHolder holder;


    public RegexAdapter(@NonNull Context context, int resource, List<RegexText> list) {
        // The base ArrayAdapter receives no items, since count, items and views all come from
        // suggestions.
        super(context, resource);

        this.mContext = context;
        this.mOptionList = list;
        suggestions.addAll(list);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public String getItem(int position) {
        // Returns the pattern string rather than the RegexText, so a row's item text is the regex
        // itself.
        return suggestions.get(position).getRegex();
    }

    @Nullable
    @Override
    public Filter getFilter() {
        return filter;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        if(convertView == null) {

            convertView = mInflater.inflate(R.layout.custom_regex_item, null);
            holder = new ViewHolder();

            holder.regexText = convertView.findViewById(R.id.regex_text);
            holder.regexName = convertView.findViewById(R.id.regex_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RegexText regexText = suggestions.get(position);

        if(regexText != null) {

            holder.regexName.setText(regexText.getName());
            holder.regexText.setText(regexText.getRegex());
        }

        return convertView;
    }

    private class ViewHolder {

        TextViewNormal regexName;
        TextViewNormal regexText;
    }

    private class CustomFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // A new list is built here on the filter's worker thread and swapped into suggestions
            // in publishResults. results.values is that new list object.
            List<RegexText> filtered = new ArrayList<>();
            if (mOptionList != null) {

                if(constraint != null) {

                    String query = constraint.toString().toLowerCase();
                    // Matches on a case-insensitive substring of the regex; for example the query
                    // "A-Z" is lowercased to "a-z" and matches "[a-z]+".
                    for (int i = 0; i < mOptionList.size(); i++)
                        if (mOptionList.get(i).getRegex().toLowerCase().contains(query))
                            filtered.add(mOptionList.get(i));
                } else{

                    // A null constraint keeps every option.
                    for (int i = 0; i < mOptionList.size(); i++)
                        filtered.add(mOptionList.get(i));
                }
            }
            FilterResults results = new FilterResults();
            results.values = filtered;
            results.count = filtered.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            suggestions = (List<RegexText>) results.values;
            // With no matches the views are invalidated instead of refreshed.
            if (results.count > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }
    }
}
