/*
 * Presents one job-card step as a free-text field whose input is checked against an optional
 * regular expression, and writes the accepted text back into the job card. newInstance packs the
 * position, listener and job card into the arguments, and onCreateView unpacks them and picks the
 * step at that position. onActivityCreated copies the step's value, pattern, hint and location
 * flag into fields and wires every listener, and onResume restores the saved value once or
 * re-checks the current text. The edit/continue row and the clear/done row take turns on screen.
 * Continue validates the text and calls setData, which stamps user, location and time before
 * notifying the listener.
 */
package com.quanetro.procedures.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.R;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.Regex;
import co.quanetro.apputils.EditTextNormal;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewCustom;
import com.quanetro.procedures.utilities.TextViewNormal;

public class RegexFragment extends Fragment {

    /**
     * Argument keys. newInstance writes them and onCreateView reads them back, so both sides must
     * use the same constants.
     */
    private static final String POSITON = "reg_position";
    private static final String SCALE = "reg_scale";
    private static final String LISTENER = "reg_listener";
    private static final String JOBCARD = "reg_jobcard";
    /**
     * Index into the job card's procedure list, used both to read the step and by setData to write
     * it back.
     */
    int position;
    Methods.FragmentActionListener mListener;
    JobCard myJobCard = null;
    Regex myRegex = null;
    RelativeLayout root, errorRel;
    /**
     * Set while the keyboard is detected as open, so the shrink-back branch of the layout listener
     * runs once after it closes rather than on every layout pass.
     */
    private boolean shouldSetMaxHeight = false;

    /**
     * Lets onResume load the stored value into the field only on the first resume, so later
     * resumes do not overwrite what the user typed.
     */
    private boolean isOneTimeSet=false;
    /**
     * mValue starts as the stored answer and is replaced by the typed text in setData. A null
     * mRegex means any non-empty text is accepted.
     */
    String mValue,mHintText, mRegex = null ;
    /**
     * isUpdated is never reset, so once a changed value is seen, every later setData call takes
     * the save path.
     */
    Boolean mNeedLoc = false, isUpdated = false;
    EditTextNormal editText;
    TextViewCustom clearText, doneTv;
    TextViewNormal textContinue, textRegexError, textViewOnlyContinue;
    private LinearLayout clearNDoneLinear;
    private RelativeLayout editNContniueTable;
    private RelativeLayout isViewOnlyLayout;
    private CardView editLinear, continueLinear, regexLayout;
    RelativeLayout layoutRestriction;

    /**
     * The listener and job card travel through the Bundle as Serializable values, so both types
     * must be serializable.
     */
    public static Fragment newInstance(Context context, Methods.FragmentActionListener fragmentActionListener, JobCard jobCard, int pos, float scale) {
        Bundle b = new Bundle();
        b.putInt(POSITON, pos);
        b.putFloat(SCALE, scale);
        b.putSerializable(LISTENER, fragmentActionListener);
        b.putSerializable(JOBCARD, jobCard);
        return Fragment.instantiate(context, RegexFragment.class.getName(), b);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_text, container, false);

        // Assumes the fragment was built through newInstance, so the arguments exist.
        position = getArguments().getInt(POSITON);
        float scale = getArguments().getFloat(SCALE);
        mListener = (Methods.FragmentActionListener) getArguments().getSerializable(LISTENER);
        myJobCard =  (JobCard) getArguments().getSerializable(JOBCARD);
        // The cast assumes the entry at position is a Regex. Only a null or empty list is guarded,
        // so position must lie inside the list: with three procedures, position 5 throws.
        if(myJobCard != null && myJobCard.getProcedures()!=null && myJobCard.getProcedures().size()>0)
            myRegex = (Regex) myJobCard.getProcedures().get(position);


        root = view.findViewById(R.id.rootContainer);
      return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        clearText = view.findViewById(R.id.txtClear);
        doneTv = view.findViewById(R.id.continue_tv);
        clearNDoneLinear = view.findViewById(R.id.clear_n_done_linear);
        // The clear/done row, the restriction notice and the error card start hidden. The text
        // watcher, onResume and the edit button reveal them later.
        clearNDoneLinear.setVisibility(View.GONE);
        editText = view.findViewById(R.id.editText);
        layoutRestriction = view.findViewById(R.id.layoutRestriction);
        layoutRestriction.setVisibility(View.GONE);
        textContinue = view.findViewById(R.id.txtContinue);
        regexLayout = view.findViewById(R.id.regexLayout);
        regexLayout.setVisibility(View.GONE);
        textRegexError = view.findViewById(R.id.textRegex);
        editNContniueTable = view.findViewById(R.id.tableLayout);
        editLinear = view.findViewById(R.id.layout_edit);
        errorRel = view.findViewById(R.id.error_rel);
        continueLinear = view.findViewById(R.id.layoutContinue);
        isViewOnlyLayout = view.findViewById(R.id.view_only_msg);
        textViewOnlyContinue = isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only clears the from-list flag; this fragment reads nothing else from it.
        if (Preferences.getFromList(getActivity())) {
            Preferences.setFromList(getActivity(), false);
        }

        try {
            if (myRegex != null) {
                if (myRegex.getNeedLOC() != null)
                    mNeedLoc = myRegex.getNeedLOC();

                if (myRegex.getValue() != null) {
                    mValue = myRegex.getValue();
                }
                if (myRegex.getRegex() != null) {
                    mRegex = myRegex.getRegex();
                }
                if (myRegex.getHintText() != null) {
                    mHintText = myRegex.getHintText();
                    editText.setHint(mHintText);
                }
                // The error text is the base message followed by the hint, if any. The continue
                // button reuses this exact text for its toast.
                String text = getString(R.string.pro_text_error);
                if (mHintText != null) {
                    text+=mHintText;
                }
                textRegexError.setText(text);

            }

            // Access  restriction on Procedure is View only then edittext is not clickable
            if (Preferences.getIsViewOnly(getActivity())) {
                editText.setClickable(false);
                editText.setFocusable(false);
            } else {
                editText.setClickable(true);
                editText.setFocusable(true);
            }

            textContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onContinueClicked();
                }
            });
            textViewOnlyContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onContinueClicked();
                }
            });

            editText.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                    try {
                        // Empty text hides both the error card and the clear/done row. Non-empty
                        // text shows the row and, when a pattern exists, toggles the error card
                        // and error layout together.
                        if (!s.toString().isEmpty()) {
                            clearNDoneLinear.setVisibility(View.VISIBLE);
                            if (mRegex!=null) {
                               // String.matches needs the whole text to match. With the pattern
                               // \d{4}, "1234" passes and "12345" fails. Continue trims before
                               // matching and this check does not, so a trailing space is judged
                               // differently by the two.
                               if(s.toString().matches(mRegex)){
                                   regexLayout.setVisibility(View.GONE);
                                   enableDoneLayout();
                               }else{
                                   regexLayout.setVisibility(View.VISIBLE);
                                   disableDoneLayout();
                               }
                            }else
                                regexLayout.setVisibility(View.GONE);

                        } else {
                            regexLayout.setVisibility(View.GONE);
                            clearNDoneLinear.setVisibility(View.GONE);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                } });

            // Tapping anywhere on the background dismisses the keyboard.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard(getActivity());

                }
            });
            // In view-only mode the edit/continue row is hidden and the field is disabled. The
            // clear listener is attached only when the field is editable.
            if (Preferences.getIsViewOnly(getActivity())) {
                editNContniueTable.setVisibility(View.GONE);
                editText.setEnabled(false);

            } else {
                clearText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editText.setText("");
                        if (mHintText != null) {

                            editText.setHint(mHintText);
                        }
                    }
                });
            }
            // Done does not validate. It only locks the field and brings back the edit/continue
            // row, where continue performs the pattern check.
            doneTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(getActivity());
                    editNContniueTable.setVisibility(View.VISIBLE);
                    clearNDoneLinear.setVisibility(View.GONE);
                    editText.setEnabled(false);
                }
            });
            errorRel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(getActivity());
                }
            });

            continueLinear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a pattern any text passes. Otherwise the trimmed text must match in
                    // full, or the error message is shown as a toast. setData still ignores empty
                    // text, so continue on an empty field does nothing.
                    if (mRegex == null || editText.getText().toString().trim().matches(mRegex)) {
                        setData();
                    }else{
                        Toast.makeText(getActivity(),""+ textRegexError.getText(),Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Edit reverses done: it re-enables and focuses the field, swaps the rows back and
            // raises the keyboard.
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
            // Detects the keyboard by comparing the visible frame's bottom with the root height.
            // For example, a height of 2000 px and a bottom of 1200 gives an 800 px gap, which
            // exceeds 15% (300 px), so the keyboard counts as open and the field is capped at 2000
            // minus 800 minus 268 dp.
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getActivity() != null) {
                        Rect r = new Rect();
                        root.getWindowVisibleDisplayFrame(r);
                        final int screenHeight = root.getRootView().getHeight();

                        final int keypadHeight = screenHeight - r.bottom;

                        if (keypadHeight > screenHeight * 0.15) {
                            // Posting defers the resize until after the current layout pass
                            // instead of changing size inside the layout callback.
                            editText.post(new Runnable() {
                                public void run() {
                                    if (getActivity() != null) {
                                        shouldSetMaxHeight = true;
                                        editText.setMaxHeight(screenHeight - keypadHeight - Network.dpToPx(138) - Network.dpToPx(130));
                                    }


                                }
                            });
                        } else if (shouldSetMaxHeight) {
                            // When the done button shows the done label, closing the keyboard acts
                            // like pressing done: the field locks and the edit/continue row
                            // returns.
                            if (doneTv.getText().toString().equalsIgnoreCase(getString(R.string.proc_done))) {
                                editNContniueTable.setVisibility(View.VISIBLE);
                                clearNDoneLinear.setVisibility(View.GONE);
                                editText.setEnabled(false);
                            }
                            editText.post(new Runnable() {
                                public void run() {
                                    // Restores the same cap used for the first sizing, the screen
                                    // height minus five fixed amounts totalling 394 dp.
                                    editText.setMaxHeight(screenHeight - Network.dpToPx(97) - Network.dpToPx(72) - Network.dpToPx(90) - Network.dpToPx(70) - Network.dpToPx(65));
                                    shouldSetMaxHeight = false;
                                }
                            });
                        }
                    }
                }


            });

            // Initial sizing waits until the view is posted, so the root has a height to measure.
            // An empty stored value clears the field so the hint shows.
            editText.post(new Runnable() {
                public void run() {
                    if (getActivity() != null) {
                        editText.setMaxHeight(getScreenHeight() - Network.dpToPx(97) - Network.dpToPx(72) - Network.dpToPx(90) - Network.dpToPx(70) - Network.dpToPx(65));
                        if (mValue == null || mValue.isEmpty()) {
                            editText.setText("");
                            if (mHintText != null)
                                editText.setHint(mHintText);
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Any exception during setup is only logged, so the listeners wired before the failure
            // stay active and the rest are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Shows the error layout
     */
    private void disableDoneLayout() {
        errorRel.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the error layout
     */
    private void enableDoneLayout() {
       errorRel.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stored value is shown once in the locked state. A view-only step with no value shows
        // the view-only notice. Otherwise the current text is re-checked, so the rows and error
        // layout match the field after returning to the screen.
        if (mValue != null && !mValue.isEmpty()) {
            if (!isOneTimeSet) {
                isOneTimeSet = true;
                editText.setText(mValue);
                editNContniueTable.setVisibility(View.VISIBLE);
                clearNDoneLinear.setVisibility(View.GONE);
                enableDoneLayout();
                editText.setEnabled(false);
            }
        } else if (Preferences.getIsViewOnly(getActivity())) {
            isViewOnlyLayout.setVisibility(View.VISIBLE);
        } else {
            Log.e("regex",""+mHintText);
            if (!editText.getText().toString().isEmpty()){
                if (mRegex!=null){
                    if(editText.getText().toString().matches(mRegex)){
                        clearNDoneLinear.setVisibility(View.VISIBLE);
                        enableDoneLayout();
                    }else{
                        disableDoneLayout();
                        clearNDoneLinear.setVisibility(View.VISIBLE);
                    }
                }else{
                    clearNDoneLinear.setVisibility(View.VISIBLE);
                    disableDoneLayout();
                }
            }else{
                clearNDoneLinear.setVisibility(View.GONE);
                disableDoneLayout();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Hides the keyboard using the decor view's window token, so it works whichever view holds
     * focus. A missing activity or window makes it do nothing.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null &&
                activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * The view is only null-checked. The keyboard is toggled with a forced show for the whole
     * window, and an attached activity is required.
     */
    public void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager keyboard = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        }
    }

    /**
     * Reads the field as the new value and returns without action when it is empty or no step was
     * loaded.
     */
    public void setData() {
        mValue = editText.getText().toString();
        if (!mValue.isEmpty() && myRegex != null) {
            // Compares against the step's stored value, so an unchanged answer skips re-stamping
            // and just advances.
            if (!mValue.equals(myRegex.getValue())) {
                isUpdated = true;
            }
            if (isUpdated) {
                if (Preferences.getUserId(getActivity()) != null)
                    myRegex.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                // Coordinates are parsed from preference strings on every save and overwrite the
                // step's previous location.
                myRegex.setLat(Double.parseDouble(Preferences.getLat(getActivity())));
                myRegex.setLong(Double.parseDouble(Preferences.getLng(getActivity())));

                // When the step needs a location, a missing or zero coordinate aborts with a
                // waiting toast. The value is not stored and the listener is not called, so the
                // user must press continue again.
                if (mNeedLoc) {

                    if (myRegex.getLat() == null || myRegex.getLat() == 0 || myRegex.getLong() == null || myRegex.getLong() == 0) {
                        Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                myRegex.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                myRegex.setValue(mValue);

                // Replaces the entry in the procedure list of the job card read from the
                // arguments, and only then notifies the listener.
                myJobCard.getProcedures().set(position, myRegex);
                mListener.onContinueClicked();
            } else {
                mListener.onContinueClicked();
            }
        }

    }

    /**
     * Only the root view's height is returned; the visible-frame rectangle filled here does not
     * affect the result.
     */
    private int getScreenHeight() {
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
       return root.getRootView().getHeight();
    }
    /**
     * Background work always yields true, so onPostExecute hides the restriction layout. A false
     * result would show it instead.
     */
    private class HasAccessTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
           return true;
        }

        @Override
        protected void onPostExecute(Boolean isAccess) {
            super.onPostExecute(isAccess);
            // if false show restricted message layout
            if (!isAccess) {
                layoutRestriction.setVisibility(View.VISIBLE);
            } else {
                layoutRestriction.setVisibility(View.GONE);
            }
        }
    }
}
