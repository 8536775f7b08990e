/*
 * Builds one check box per option of the MultiSelect step at the given position of the job card,
 * and writes the checked answer back into that card's procedure list. The card and the listener
 * arrive in the arguments bundle. onCreateView reads them, onViewCreated binds the views and the
 * font, and onActivityCreated creates the boxes, wires the clicks and restores a saved answer, so
 * the boxes exist only after that third step. The checkBoxes list is the only source of the
 * current answer: getCheckedIds and setData read it, and every check change shows or hides the
 * continue table.
 */
package com.quanetro.procedures.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.R;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.MultiSelect;
import com.quanetro.procedures.models.Options;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.util.ArrayList;
import java.util.List;

/**
 * A multiple-choice step (MultiSelect): one check box per option. Continue stores the ids and
 * texts of the checked options, in option order.
 */
public class CheckBoxFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreateView; the two must agree.
     */
    private static final String SCALE = "chk_scale";
    private static final String POSITON = "chk_position";
    private static final String LISTENER = "chk_listener";
    private static final String JOBCARD = "chk_jobcard";
    JobCard myJobCard = null;
    /**
     * Index of this step in the job card's procedure list, used both to read the MultiSelect and
     * to write it back in setData.
     */
    int position;
    MultiSelect myMultiSelect = null;
    List<Options> myOptionList = null;
    /**
     * Makes onResume send the short description once per fragment instance, not on every resume.
     */
    private boolean isOneTimeSet = false;
    RelativeLayout layoutRestriction;
    RelativeLayout root;
    private CardView editCard;
    private RelativeLayout editNContinueTable;
    /**
     * Copied from the step's NeedLOC flag. When it is true, setData will not save until a non-zero
     * location is stored.
     */
    Boolean mNeedLoc = false;
    Typeface font;
    Methods.FragmentActionListener mListener;
    private RelativeLayout blockRel, isViewOnlyLayout;
    LinearLayout checkBoxLayout;
    /**
     * Boxes in option order. Their view ids are the option ids.
     */
    List<CheckBox> checkBoxes = new ArrayList<>();
    TextViewNormal textContinue, textDesc, textViewOnlyContinue;
    private CardView layoutContinue;


    /**
     * The listener and the job card are stored as Serializable arguments so that they survive the
     * fragment being recreated.
     */
    public static Fragment newInstance(Context context, Methods.FragmentActionListener listener, JobCard jobCard, int position, float scale) {
        Bundle b = new Bundle();
        b.putInt(POSITON, position);
        b.putFloat(SCALE, scale);
        b.putSerializable(LISTENER, listener);
        b.putSerializable(JOBCARD, jobCard);
        return Fragment.instantiate(context, CheckBoxFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_box, container, false);
        position = this.getArguments().getInt(POSITON);
        mListener = (Methods.FragmentActionListener) getArguments().getSerializable(LISTENER);

        myJobCard = (JobCard) getArguments().getSerializable(JOBCARD);
        // A missing or empty procedure list leaves myMultiSelect null and the screen shows no
        // options. Otherwise the procedure at this position must be a MultiSelect, or the cast
        // throws.
        if (myJobCard != null && myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > 0) {
            myMultiSelect = (MultiSelect) myJobCard.getProcedures().get(position);
            if (myMultiSelect != null && myMultiSelect.getOptionList() != null) {
                myOptionList = myMultiSelect.getOptionList();
            }
        }

        root = (RelativeLayout) view.findViewById(R.id.rootContainer);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textDesc = view.findViewById(R.id.txtDesc);
        checkBoxLayout = view.findViewById(R.id.checkBoxLayout);
        layoutContinue = view.findViewById(R.id.layoutContinue);
        layoutRestriction = view.findViewById(R.id.layoutRestriction);
        // The restriction, edit/continue and block layers start hidden, and onActivityCreated
        // decides which of them to show.
        layoutRestriction.setVisibility(View.GONE);
        textContinue = view.findViewById(R.id.txtContinue);
        editNContinueTable = view.findViewById(R.id.tableLayout);
        editNContinueTable.setVisibility(View.GONE);
        blockRel = view.findViewById(R.id.block_rel);
        blockRel.setVisibility(View.GONE);
        editCard = (CardView) view.findViewById(R.id.layout_edit);

        isViewOnlyLayout = view.findViewById(R.id.view_only_msg);
        textViewOnlyContinue = isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);
        // Loaded here, before onActivityCreated, where addCheckBox applies it to every box.
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRnd-Medium.ttf");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A set from-list flag is consumed here and turned off.
        if (Preferences.getFromList(getActivity())) {
            Preferences.setFromList(getActivity(), false);
        }

        if (myMultiSelect != null) {
            if (myMultiSelect.getNeedLOC() != null) {
                mNeedLoc = myMultiSelect.getNeedLOC();
            }
            if (myMultiSelect.getDescription() != null) {
                textDesc.setText(Methods.getStringFormatA(myMultiSelect.getDescription()));
            }
            // Options are added only when the step exists and has at least one option. Otherwise
            // no box exists and no check can ever show the continue table.
            if (myOptionList != null && myOptionList.size() > 0) {
                addCheckBoxOptions(myOptionList);
            }
        }

        // Neither this link nor the view-only continue calls setData, so both move on without
        // saving; only layoutContinue saves.
        textContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onContinueClicked();
            }
        });

        textViewOnlyContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onContinueClicked();
            }
        });

        layoutContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setData();
            }
        });

        // Tapping the edit card removes the overlay that keeps the saved answer locked, so the
        // boxes can be changed.
        editCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editCard.setVisibility(View.GONE);
                blockRel.setVisibility(View.GONE);
            }
        });

        // A saved answer is shown checked and locked until the edit card is tapped.
        List<Integer> saved = myMultiSelect != null ? myMultiSelect.getSelectedIndices() : null;
        // Boxes are matched by option id: with saved [3, 7] and options 3, 5, 7, boxes 3 and 7 get
        // checked. Each setChecked that changes a box fires its listener, which hides the edit
        // card, so the visibility calls must come after this loop to leave the edit card showing.
        if (saved != null && saved.size() > 0) {
            for (CheckBox checkBox : checkBoxes) {
                checkBox.setChecked(saved.contains(checkBox.getId()));
            }
            blockRel.setVisibility(View.VISIBLE);
            editNContinueTable.setVisibility(View.VISIBLE);
            editCard.setVisibility(View.VISIBLE);
        } else {
            // The view-only message is shown only when there is no saved answer.
            if (Preferences.getIsViewOnly(getActivity())) {
                isViewOnlyLayout.setVisibility(View.VISIBLE);
            }
            editNContinueTable.setVisibility(View.GONE);
            editCard.setVisibility(View.GONE);
            blockRel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The description is sent only while the fragment is attached, and the flag is set first
        // so that it goes out once.
        if (getActivity() != null && !isOneTimeSet) {
            isOneTimeSet = true;
            if (myMultiSelect != null && myMultiSelect.getShortDescription() != null && mListener != null) {
                mListener.onDescriptionChange(myMultiSelect.getShortDescription());
            }
        }
    }

    private void addCheckBoxOptions(List<Options> optionsList) {
        // isLast compares the index with the full list size, so it refers to the last entry even
        // when that entry is skipped for a null option or id.
        for (int i = 0; i < optionsList.size(); i++) {
            Options option = optionsList.get(i);
            if (option != null && option.getOptionId() != null) {
                addCheckBox(option.getOptionId(), option.getOptionText(), i == optionsList.size() - 1);
            }
        }
    }

    /**
     * Adds one styled box to checkBoxLayout and to checkBoxes, then a divider unless this is the
     * last option.
     */
    private void addCheckBox(int id, String desc, boolean isLast) {
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setTypeface(font);
        checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        checkBox.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // The view id is the option id, which is what the answer stores.
        checkBox.setId(id);
        checkBox.setText(desc);
        // In view-only mode every box is disabled, so the answer cannot change.
        if (Preferences.getIsViewOnly(getActivity())) {
            checkBox.setEnabled(false);
        }
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Continue is offered only while at least one option is checked.
                if (getCheckedIds().size() > 0) {
                    // Checking a box also hides the edit card, so a changed answer no longer
                    // appears locked.
                    editNContinueTable.setVisibility(View.VISIBLE);
                    editCard.setVisibility(View.GONE);
                } else {
                    editNContinueTable.setVisibility(View.GONE);
                }
            }
        });
        checkBoxLayout.addView(checkBox);
        checkBoxes.add(checkBox);

        // The divider is 1 dp high with a 5 dp top margin, both converted to pixels for the screen
        // density.
        if (!isLast) {
            View line = new View(getActivity());
            LinearLayout.LayoutParams lparamsLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Network.dpToPx(1));
            lparamsLine.setMargins(0, Network.dpToPx(5), 0, 0);
            line.setLayoutParams(lparamsLine);
            line.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bpBlue));
            checkBoxLayout.addView(line);
        }
    }

    /**
     * Ids come out in the order the boxes were added, which is option order. setData compares this
     * list with the saved one using equals, so the order matters.
     */
    private List<Integer> getCheckedIds() {
        List<Integer> ids = new ArrayList<>();
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                ids.add(checkBox.getId());
            }
        }
        return ids;
    }

    /**
     * Saves the checked answer into the step, then continues. It may also stop early without
     * saving.
     */
    public void setData() {
        if (myMultiSelect == null) {
            return;
        }
        List<Integer> selectedIds = getCheckedIds();
        // With nothing checked, a tap does nothing: no save and no continue.
        if (selectedIds.isEmpty()) {
            return;
        }
        // An unchanged answer continues without restamping user, location or time. List.equals
        // compares in order, so [3, 7] matches [3, 7]; the saved list was built in the same option
        // order.
        if (selectedIds.equals(myMultiSelect.getSelectedIndices())) {
            mListener.onContinueClicked();
            return;
        }
        // Texts are gathered in the same box order, so selectedValues lines up with selectedIds
        // index by index.
        List<String> selectedValues = new ArrayList<>();
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked()) {
                selectedValues.add(checkBox.getText().toString());
            }
        }
        // The stored user id is a string and is parsed to an int.
        if (Preferences.getUserId(getActivity()) != null) {
            myMultiSelect.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
        }
        // Location is parsed from the stored strings and stamped on every save, not only when the
        // step needs it.
        myMultiSelect.setLat(Double.parseDouble(Preferences.getLat(getActivity())));
        myMultiSelect.setLong(Double.parseDouble(Preferences.getLng(getActivity())));

        // When a location is needed, a null or zero in either coordinate shows the waiting message
        // and stops without saving. Lat 0 with long 12.5 still stops, and the user must tap again
        // once a fix is stored.
        if (mNeedLoc) {
            if (myMultiSelect.getLat() == null || myMultiSelect.getLat() == 0 || myMultiSelect.getLong() == null || myMultiSelect.getLong() == 0) {
                Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        myMultiSelect.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
        myMultiSelect.setSelectedIndices(selectedIds);
        myMultiSelect.setSelectedValues(selectedValues);
        // The step is put back at its position before continuing, so the card's list holds the new
        // answer when onContinueClicked runs.
        myJobCard.getProcedures().set(position, myMultiSelect);
        mListener.onContinueClicked();
    }
}
