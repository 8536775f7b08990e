/*
 * Shows one single-select step of a job card as radio buttons and writes the chosen option back
 * into that job card. newInstance packs the listener, job card and list position into the
 * arguments, onCreateView picks the SingleSelect at that position, and onViewCreated binds the
 * views. onActivityCreated then builds one button per option, wires the click handlers and, in a
 * posted Runnable, restores any saved answer. The checked-change listener keeps mSelectedId and
 * mSelectedText current, and setData copies them into the model before asking the listener to move
 * on.
 */
package com.quanetro.procedures.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.R;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.Options;
import com.quanetro.procedures.models.SingleSelect;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.util.List;

public class RadioFragment extends Fragment {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreateView, which reads them
     * back.
     */
    private static final String SCALE = "rad_scale";
    private static final String POSITON = "rad_position";
    private static final String LISTENER = "rad_listener";
    private static final String JOBCARD = "rad_jobcard";
    JobCard myJobCard = null;
    int position;
    SingleSelect mySingleSelect = null;
    List<Options> myOptionList = null;
    /**
     * Guards onResume so the short description is sent to the listener once per fragment instance,
     * not on every resume.
     */
    private boolean isOneTimeSet = false;
    RelativeLayout layoutRestriction;
    RelativeLayout root;
    private CardView editCard;
    private RelativeLayout editNContinueTable;
    /**
     * isUpdated is never reset to false, so after one changed selection every later setData call
     * on this fragment saves again.
     */
    Boolean mNeedLoc = false, isUpdated = false;
    Typeface font;
    Methods.FragmentActionListener mListener;
    private RelativeLayout blockRel, isViewOnlyLayout;
    /**
     * Holds a RadioButton id, which addRadioButton sets to the option id, so this value is
     * directly an option id.
     */
    Integer mSelectedId;
    String mSelectedText;
    RadioGroup radioGroup;
    TextViewNormal textContinue, textDesc, textViewOnlyContinue;
    private CardView layoutContinue;


    /**
     * The listener and job card go into the Bundle as Serializable, so both must be serializable.
     * Fragment.instantiate attaches the Bundle as the fragment's arguments.
     */
    public static Fragment newInstance(Context context, Methods.FragmentActionListener listener, JobCard jobCard, int position, float scale) {
        Bundle b = new Bundle();
        b.putInt(POSITON, position);
        b.putFloat(SCALE, scale);
        b.putSerializable(LISTENER, listener);
        b.putSerializable(JOBCARD, jobCard);
        return Fragment.instantiate(context, RadioFragment.class.getName(), b);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio, container, false);
        position = this.getArguments().getInt(POSITON);
        this.getArguments().getFloat(SCALE);
        mListener = (Methods.FragmentActionListener) ((Bundle) getArguments()).getSerializable(LISTENER);

        myJobCard = (JobCard) ((Bundle) getArguments()).getSerializable(JOBCARD);
        if (myJobCard != null && myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > 0) {
            // Assumes the procedure at this index is a SingleSelect; any other type throws
            // ClassCastException, and an index past the list end throws IndexOutOfBoundsException.
            mySingleSelect = (SingleSelect) myJobCard.getProcedures().get(position);
            if (mySingleSelect != null && mySingleSelect.getOptionList() != null) {
                myOptionList = mySingleSelect.getOptionList();
            }
        }


        root = (RelativeLayout) view.findViewById(R.id.rootContainer);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textDesc = view.findViewById(R.id.txtDesc);
        radioGroup = view.findViewById(R.id.radioGroup);
        layoutContinue = view.findViewById(R.id.layoutContinue);
        layoutRestriction = view.findViewById(R.id.layoutRestriction);
        // These panels start hidden; the posted Runnable in onActivityCreated decides which ones
        // to show.
        layoutRestriction.setVisibility(View.GONE);
        textContinue = view.findViewById(R.id.txtContinue);
        editNContinueTable = view.findViewById(R.id.tableLayout);
        editNContinueTable.setVisibility(View.GONE);
        blockRel = view.findViewById(R.id.block_rel);
        blockRel.setVisibility(View.GONE);
        editCard = (CardView) view.findViewById(R.id.layout_edit);


        isViewOnlyLayout = view.findViewById(R.id.view_only_msg);
        textViewOnlyContinue = isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);
        // The font must be loaded before onActivityCreated runs addRadioOptions, because
        // addRadioButton applies it to each button.
        font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/GothamRnd-Medium.ttf");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // check if opened from the list and reset the flag.
        if (Preferences.getFromList(getActivity())) {
            Preferences.setFromList(getActivity(), false);

        }


        // Without a SingleSelect no buttons are built and both selection fields stay null, so
        // setData later does nothing.
        if (mySingleSelect != null) {

            if (mySingleSelect.getNeedLOC() != null) {
                mNeedLoc = mySingleSelect.getNeedLOC();
            }

            if (mySingleSelect.getDescription() != null) {
                textDesc.setText(Methods.getStringFormatA(mySingleSelect.getDescription()));
            }

            if (myOptionList != null && myOptionList.size() > 0) {
                addRadioOptions(myOptionList);
            }


            // Starting from the saved answer means a Continue tap with no new choice takes
            // setData's unchanged branch.
            mSelectedId = mySingleSelect.getSelectedId();
            mSelectedText = mySingleSelect.getSelectedValue();


        }

        textContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mListener.onContinueClicked();

            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Goes from id to view to child index and back to a child. After clearCheck the id
                // is -1, findViewById gives null, indexOfChild gives -1 and getChildAt(-1) gives
                // null. That skips the update and keeps the previous selection.
                View radioButton = radioGroup.findViewById(checkedId);
                int idx = radioGroup.indexOfChild(radioButton);
                RadioButton selectedButton = (RadioButton) radioGroup.getChildAt(idx);

                if (selectedButton != null) {
                    mSelectedId = checkedId;
                    mSelectedText = selectedButton.getText().toString();
                    // A fresh choice shows the continue table and hides the edit card.
                    editNContinueTable.setVisibility(View.VISIBLE);

                    editCard.setVisibility(View.GONE);
                }

            }
        });


        textViewOnlyContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onContinueClicked();
            }
        });

        // Unlike textContinue, which only advances, this button runs setData so the choice is
        // saved first.
        layoutContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setData();
            }
        });

        // Tapping the edit card hides it together with blockRel, both of which the restore step
        // shows for a step that already has an answer.
        editCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editCard.setVisibility(View.GONE);
                blockRel.setVisibility(View.GONE);
            }
        });

        // Posted so it runs after the buttons have been added. The getActivity check skips the
        // work if the fragment has been detached by then.
        radioGroup.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (mySingleSelect != null && mySingleSelect.getSelectedId() != null) {
                        setRadioButton(mySingleSelect.getSelectedId());
                        blockRel.setVisibility(View.VISIBLE);
                        editNContinueTable.setVisibility(View.VISIBLE);

                        editCard.setVisibility(View.VISIBLE);

                    } else {

                        // The view-only message appears only when the step has no saved answer.
                        if (Preferences.getIsViewOnly(getActivity())) {
                            isViewOnlyLayout.setVisibility(View.VISIBLE);
                        }

                        radioGroup.clearCheck();
                        editNContinueTable.setVisibility(View.GONE);
                        editCard.setVisibility(View.GONE);
                        blockRel.setVisibility(View.GONE);


                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();


    }

    @Override
    public void onResume() {
        if (getActivity() != null) {
            super.onResume();
            if (getActivity() != null && !isOneTimeSet) {
                isOneTimeSet = true;
                if (mySingleSelect != null && mySingleSelect.getShortDescription() != null && mListener != null) {
                    mListener.onDescriptionChange(mySingleSelect.getShortDescription());
                }
            }
        }
    }


    /**
     * The instanceof test also rejects a null view, so an id with no button leaves the group
     * unchecked.
     */
    private void setRadioButton(int id) {
        // A saved id is only restored when a radio button with that option id exists in the
        // group; other ids leave the group unchecked.
        if (radioGroup.findViewById(id) instanceof RadioButton) {
            radioGroup.check(id);
        }

    }

    private void addRadioOptions(List<Options> optionsList) {
        if (optionsList != null && optionsList.size() > 0) {
            // A divider follows each option except the last. For three options the group holds
            // button, line, button, line, button, five children in all. Because of these extra
            // children, the checked listener looks buttons up by id rather than by position.
            for (int i = 0; i < optionsList.size(); i++) {
                boolean isLast = false;

                if (i == optionsList.size() - 1) {
                    isLast = true;
                }
                addRadioButton(optionsList.get(i).getOptionId(), optionsList.get(i).getOptionText(), isLast);
            }
        }


    }

    /**
     * The option id becomes the view id, which lets RadioGroup report option ids directly. If two
     * options share an id, findViewById returns the first match.
     */
    private void addRadioButton(int id, String desc, boolean isLast) {

        RadioButton rdbtn = new RadioButton(getActivity());
        rdbtn.setTypeface(font);
        rdbtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rdbtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        rdbtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        rdbtn.setId(id);
        rdbtn.setText(desc);
        rdbtn.setChecked(false);
        // In view-only mode the buttons are shown but cannot be tapped.
        if (Preferences.getIsViewOnly(getActivity())) {
            rdbtn.setEnabled(false);
        }
        radioGroup.addView(rdbtn);

        if (!isLast) {
            RelativeLayout line = new RelativeLayout(getActivity());
            // The divider is 1 dp tall with a 5 dp top margin, converted to pixels by
            // Network.dpToPx.
            RelativeLayout.LayoutParams lparamsLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Network.dpToPx(1));
            lparamsLine.setMargins(0, Network.dpToPx(5), 0, 0);
            line.setLayoutParams(lparamsLine);
            line.setBackgroundColor(getActivity().getResources().getColor(R.color.bpBlue));
            radioGroup.addView(line);
        }
    }


    public void setData() {


        // With no selection at all nothing happens, and the listener is not told to continue.
        if (mySingleSelect != null && mSelectedId != null) {
            // Compares by value, so a saved id of 4 and a chosen 7 mark the step as updated, while
            // 4 against 4 just continues.
            if (!mSelectedId.equals(mySingleSelect.getSelectedId())) {
                isUpdated = true;
            }
            if (isUpdated) {
                if (Preferences.getUserId(getActivity()) != null) {
                    // Integer.parseInt throws NumberFormatException if the stored user id is not
                    // numeric.
                    mySingleSelect.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                }
                // Double.parseDouble throws if the stored coordinate is null or not a number.
                mySingleSelect.setLat(Double.parseDouble(Preferences.getLat(getActivity())));
                mySingleSelect.setLong(Double.parseDouble(Preferences.getLng(getActivity())));

                if (mNeedLoc) {
                    // When location is required, a missing or zero coordinate stops the save with
                    // a toast. The coordinates are already written to the model at this point, but
                    // the selection and time are not.
                    if (mySingleSelect.getLat() == null || mySingleSelect.getLat() == 0 || mySingleSelect.getLong() == null || mySingleSelect.getLong() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                mySingleSelect.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                mySingleSelect.setSelectedId(mSelectedId);
                mySingleSelect.setSelectedValue(mSelectedText);
                // Writing the model back into the job card's list is what makes the answer travel
                // with the job card.
                myJobCard.getProcedures().set(position, mySingleSelect);
                mListener.onContinueClicked();
            } else {
                mListener.onContinueClicked();
            }

        }


    }

    private class HasAccessTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result == false) {
                layoutRestriction.setVisibility(View.VISIBLE);


            } else {
                layoutRestriction.setVisibility(View.GONE);
            }
        }
    }
}
