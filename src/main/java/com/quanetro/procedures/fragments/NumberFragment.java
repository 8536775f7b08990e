/*
 * Shows one numeric step from a job card's procedure list and lets the user enter, review and save
 * a number for it. newInstance packs the job card, position and listener into arguments, and
 * onCreateView takes the procedure at that position. onViewCreated binds the views, and
 * onActivityCreated reads the stored value and wires every listener. onResume fills the field
 * once, and setData parses the input, stamps user, location and time, writes the object back into
 * the job card, and hands control on through the listener. A global layout listener watches for
 * the soft keyboard and resizes the input field to suit.
 */
package com.quanetro.procedures.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.R;
import com.quanetro.procedures.models.JobCard;
import co.quanetro.apputils.EditTextNormal;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewCustom;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.math.BigDecimal;

/**
 * Keeps two forms of the value: myNumber, the procedure object from the job card, and mNumber, its
 * text form, which setData overwrites with the trimmed input.
 */
public class NumberFragment extends Fragment {

    TextViewNormal textDesc, textContinue, textViewOnlyContinue;
    TextViewCustom doneTv;
    TextViewCustom clearText;
    EditTextNormal editText;
    JobCard myJobCard = null;
    Methods.FragmentActionListener mListener;
    int position;
    ImageView iv_continue;

    private CardView continueLinear;
    private CardView editLinear;
    /**
     * This is the same object held at position in the job card's procedure list, and setData
     * stores it back there with set.
     */
    com.quanetro.procedures.models.Number myNumber = null;
    private LinearLayout clearNDoneLinear;
    RelativeLayout root;
    private RelativeLayout isViewOnlyLayout;
    private RelativeLayout editNContniueTable;
    RelativeLayout layoutRestriction;

    /**
     * These argument keys must match between newInstance and onCreateView, or the fragment reads
     * null or default values.
     */
    private static final String JOBCARD = "num_jobcard";
    private static final String POSITON = "num_position";
    private static final String SCALE = "num_scale";
    private static final String LISTENER = "num_listener";

    /**
     * Set while the keyboard is judged open, so the restore branch in the layout listener runs
     * once per close rather than on every layout pass.
     */
    private boolean shouldSetMaxHeight = false;
    /**
     * Makes onResume copy mNumber into the field only on the first resume, so later resumes do not
     * overwrite what the user typed.
     */
    private boolean isOneTimeSet = false;

    /**
     * setData sets isUpdated to true and nothing here sets it back, so once one change is saved,
     * later continues also take the saving path.
     */
    Boolean mNeedLoc = false, isUpdated = false;
    String mNumber;


    public NumberFragment() {

    }


    /**
     * The listener and job card travel as Serializable extras and come back in onCreateView;
     * position selects the procedure, so position 3 maps to getProcedures().get(3).
     */
    public static Fragment newInstance(Context context, Methods.FragmentActionListener listener, JobCard jobCard, int position, float scale) {
        Bundle b = new Bundle();
        b.putInt(POSITON, position);
        b.putFloat(SCALE, scale);
        b.putSerializable(LISTENER, listener);
        b.putSerializable(JOBCARD, jobCard);
        return instantiate(context, NumberFragment.class.getName(), b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_number, container, false);
        position = this.getArguments().getInt(POSITON);
        float scale = this.getArguments().getFloat(SCALE);
        mListener = (Methods.FragmentActionListener) this.getArguments().getSerializable(LISTENER);
        myJobCard = (JobCard) this.getArguments().getSerializable(JOBCARD);

        // The cast assumes the entry at position is a Number procedure; an index outside the list
        // or a different procedure type would throw here.
        if (myJobCard != null && myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > 0) {
            myNumber = (com.quanetro.procedures.models.Number) myJobCard.getProcedures().get(position);
        }

        root = rootview.findViewById(R.id.rootContainer);
        return rootview;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textDesc = view.findViewById(R.id.txtDesc);
        clearText = view.findViewById(R.id.txtClear);
        doneTv = view.findViewById(R.id.continue_tv);
        clearNDoneLinear = view.findViewById(R.id.clear_n_done_linear);
        // Both the clear/done row and the restriction layout start hidden; the text watcher,
        // onResume and the edit button decide when they show.
        clearNDoneLinear.setVisibility(View.GONE);
        layoutRestriction = view.findViewById(R.id.layoutRestriction);
        layoutRestriction.setVisibility(View.GONE);

        editText = view.findViewById(R.id.editText);
        editNContniueTable = view.findViewById(R.id.tableLayout);
        editLinear = view.findViewById(R.id.layout_edit);
        continueLinear = view.findViewById(R.id.layoutContinue);
        textContinue = view.findViewById(R.id.txtContinue);
        isViewOnlyLayout = view.findViewById(R.id.view_only_msg);
        textViewOnlyContinue = isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (Preferences.getFromList(getActivity())) {
            Preferences.setFromList(getActivity(), false);
        }

        if (myNumber != null) {
            if (myNumber.getNeedLOC() != null) {
                mNeedLoc = myNumber.getNeedLOC();
            }
            // mNumber is filled only when both description and number exist; otherwise it stays
            // null, and the posted runnable below shows the hint.
            if (myNumber.getDescription() != null && myNumber.getNumber() != null) {
                mNumber = String.valueOf(myNumber.getNumber());
            }
        }

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear/done row tracks whether the field has text: typing "5" shows it, and
                // deleting back to an empty string hides it.
                if (s.toString().isEmpty()) {
                    clearNDoneLinear.setVisibility(View.GONE);
                } else {
                    clearNDoneLinear.setVisibility(View.VISIBLE);

                }
            }
        });

        textContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onContinueClicked();
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Either the Enter key code or the IME Go action hides the keyboard and saves
                // through setData, and the event is reported as handled.
                if (actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_GO) {
                    // hide virtual keyboard
                    hideKeyboard(getActivity());
                    setData();
                    handled = true;
                }
                return handled;
            }
        });


        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(getActivity());
            }
        });

        // In view-only mode the field is disabled and the edit/continue table is hidden, so the
        // view-only continue button is the way forward.
        if (Preferences.getIsViewOnly(getActivity())) {
            clearText.setVisibility(View.GONE);
            editNContniueTable.setVisibility(View.GONE);
            editText.setEnabled(false);
        } else {
            clearText.setVisibility(View.VISIBLE);
            clearText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");
                    editText.setHint(getString(R.string.pro_number_hint));
                }
            });
        }
        textViewOnlyContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onContinueClicked();
            }
        });
        // Done only switches back to review mode and locks the field; it saves nothing, since
        // saving happens through continue or the editor action.
        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(getActivity());
                editNContniueTable.setVisibility(View.VISIBLE);
                clearNDoneLinear.setVisibility(View.GONE);
                editText.setEnabled(false);
            }
        });

        // Treats the gap between the visible frame's bottom and the root height as the keyboard.
        // For example, with a 2000 px height and rect.bottom at 1200, the keypad is 800, which
        // exceeds 300 (15%), so the field is shrunk to 2000 - 800 minus the two offsets; with a
        // bottom of 1950 the gap of 50 counts as closed.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect rect = new Rect();
                root.getWindowVisibleDisplayFrame(rect);

                final int screenHeight = root.getRootView().getHeight();
                final int keypadHeight = screenHeight - rect.bottom;

                if (keypadHeight > screenHeight * 0.15) {
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            shouldSetMaxHeight = true;
                            editText.setMaxHeight(screenHeight - keypadHeight - Network.dpToPx(138) - Network.dpToPx(130));
                        }
                    });
                } else {
                    // Runs only when the keyboard was seen open and has now closed: non-empty text
                    // puts the fragment into review mode, and the posted runnable restores the
                    // same tall max height used at start-up.
                    if (shouldSetMaxHeight) {
                        if (!editText.getText().toString().isEmpty()) {
                            editNContniueTable.setVisibility(View.VISIBLE);
                            clearNDoneLinear.setVisibility(View.GONE);
                            editText.setEnabled(false);
                        }
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                editText.setMaxHeight(screenHeight - Network.dpToPx(97) - Network.dpToPx(72) - Network.dpToPx(90) - Network.dpToPx(70));
                                shouldSetMaxHeight = false;
                            }
                        });
                    }
                }
            }
        });

        // Posted so it runs after layout, when the root has a real height; with no stored number
        // the field is emptied and the hint is shown.
        editText.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    editText.setMaxHeight(getScreenHeight() - Network.dpToPx(97) - Network.dpToPx(72) - Network.dpToPx(90) - Network.dpToPx(70));
                    if (mNumber == null || mNumber.isEmpty()) {
                        editText.setText("");
                        editText.setHint(getString(R.string.pro_number_hint));
                    }
                }
            }
        });

        continueLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setData();
            }
        });

        editLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setEnabled(true);
                editNContniueTable.setVisibility(View.GONE);
                editText.requestFocus();
                clearNDoneLinear.setVisibility(View.VISIBLE);
                showKeyboard(editText);
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            if (mNumber != null && !mNumber.isEmpty()) {
                //number already available
                if (!isOneTimeSet) {
                    isOneTimeSet = true;
                    editText.setText(mNumber);
                    editNContniueTable.setVisibility(View.VISIBLE);
                    clearNDoneLinear.setVisibility(View.GONE);
                    editText.setEnabled(false);
                }
            } else {
                // With no stored number, view-only mode shows its message layout; otherwise the
                // clear/done row follows whether the field holds text.
                if (Preferences.getIsViewOnly(getActivity())) {
                    isViewOnlyLayout.setVisibility(View.VISIBLE);
                } else {
                    if (!editText.getText().toString().isEmpty()) {
                        clearNDoneLinear.setVisibility(View.VISIBLE);
                    } else {
                        clearNDoneLinear.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Uses the decor view's window token, so the keyboard hides whichever view has focus; a null
     * activity or window makes this do nothing.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * The view is only checked for null and is not passed on; toggleSoftInput with SHOW_FORCED
     * opens the keyboard, and getActivity must be non-null here.
     */
    public void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Returns the root view's height in pixels, the same figure the layout listener uses as the
     * screen height.
     */
    private int getScreenHeight() {
        final Rect rect = new Rect();
        root.getWindowVisibleDisplayFrame(rect);
        return root.getRootView().getHeight();
    }

    /**
     * Empty trimmed input or a missing procedure does nothing. A value equal to the stored one
     * only continues. A changed value is stamped with user, coordinates and time, then saved into
     * the job card before continuing.
     */
    public void setData() {
        if (getActivity() != null) {
            mNumber = editText.getText().toString().trim();

            try {
                if (!mNumber.isEmpty() && myNumber != null) {
                    // BigDecimal.equals also compares scale, so entering "5.0" against a stored 5
                    // counts as a change and takes the saving path.
                    BigDecimal bigDecimal = new BigDecimal(mNumber);
                    if (!bigDecimal.equals(myNumber.getNumber())) {
                        isUpdated = true;
                    }
                    if (isUpdated) {
                        if (Preferences.getUserId(getActivity()) != null) {
                            myNumber.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                        }
                        // Coordinates are written onto the object before the location check below,
                        // so they stay set even when that check returns early.
                        myNumber.setLat(Double.parseDouble(Preferences.getLat(getActivity())));
                        myNumber.setLong(Double.parseDouble(Preferences.getLng(getActivity())));

                        // When location is required and latitude or longitude is null or zero, a
                        // toast is shown and the method returns without continuing, so the user
                        // must try again.
                        if (mNeedLoc) {
                            if (myNumber.getLat() == null || myNumber.getLat() == 0 ||
                                    myNumber.getLong() == null || myNumber.getLong() == 0) {
                                Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        myNumber.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                        myNumber.setNumber(bigDecimal);
                        myJobCard.getProcedures().set(position, myNumber);
                        mListener.onContinueClicked();
                    } else {
                        mListener.onContinueClicked();
                    }
                }
            } catch (NumberFormatException e) {
                editText.setText("");
                Toast.makeText(getActivity(), getString(R.string.pro_too_long), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (Exception e) {
                editText.setText("");
                e.printStackTrace();
            }
        }
    }

    /**
     * doInBackground always returns true, so onPostExecute always takes the branch that hides the
     * restriction layout.
     */
    private class HasAccessTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean hasAccess) {
            //show the restriction layout only without access
            super.onPostExecute(hasAccess);
            if (!hasAccess) {
                layoutRestriction.setVisibility(View.VISIBLE);
            } else {
                layoutRestriction.setVisibility(View.GONE);
            }
        }
    }
}
