/*
 * Shows one text step of a job card, lets the user enter or change its text, and writes the result
 * back into the card. newInstance packs the arguments, onCreateView picks the step out of the
 * card's procedures list by position, onActivityCreated wires the listeners, and onResume fills in
 * saved text once. The same views switch between two modes: editing, with the field enabled and
 * the clear/done row shown, and review, with the field disabled and the edit/continue table shown.
 * setData stores changed text, user, location and time in the shared card and then asks the
 * listener to move on.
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

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.R;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.Text;
import co.quanetro.apputils.EditTextNormal;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewCustom;
import com.quanetro.procedures.utilities.TextViewNormal;

public class TextFragment extends Fragment {

    /**
     * Bundle keys for the arguments written by newInstance and read back in onCreateView.
     */
    private static final String POSITON = "text_position";
    private static final String SCALE = "text_scale";
    private static final String JOBCARD = "text_jobcard";
    private static final String LISTENER = "text_listener";

    TextViewCustom clearText;
    TextViewCustom doneTv;
    EditTextNormal editText;
    TextViewNormal textContinue;
    int position;

    private CardView editLinear, continueLinear;
    private LinearLayout clearNDoneLinear;
    RelativeLayout layoutRestriction, root;
    private RelativeLayout editNContniueTable;
    private RelativeLayout isViewOnlyLayout;
    TextViewNormal textViewOnlyContinue;
    /**
     * Set when an open keyboard shrinks the field, so that only the next closed-keyboard layout
     * pass restores the taller height.
     */
    private boolean shouldSetMaxHeight = false;
    /**
     * Makes onResume copy the saved text into the field only the first time, so coming back to the
     * fragment does not overwrite the user's edits.
     */
    private boolean isOneTimeSet = false;
    JobCard myJobCard = null;
    Text myText = null;
    Boolean mNeedLoc = false;
    String mText;
    Boolean isUpdated = false;

    Methods.FragmentActionListener mListener;

    /**
     * Fragment.instantiate builds the fragment through this public no-argument constructor, so all
     * input must travel in the arguments bundle.
     */
    public TextFragment() {
    }




    /**
     * The listener and job card go in with putSerializable, so both must be Serializable. The card
     * read back in onCreateView is the deserialized one.
     */
    public static Fragment newInstance(Context context, Methods.FragmentActionListener mListener, JobCard jobCard, int position, float scale) {
        Bundle b = new Bundle();
        b.putInt(POSITON, position);
        b.putFloat(SCALE, scale);
        b.putSerializable(LISTENER, mListener);
        b.putSerializable(JOBCARD, jobCard);

        return Fragment.instantiate(context, TextFragment.class.getName(), b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_text, container, false);

        position = getArguments().getInt(POSITON);
        getArguments().getFloat(SCALE);
        mListener = (Methods.FragmentActionListener) getArguments().getSerializable(LISTENER);
        myJobCard = (JobCard) getArguments().getSerializable(JOBCARD);
        if (myJobCard != null) {
            if (myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > 0) {
                // The item at position is cast to Text, so the caller must pass the index of a
                // text step. With a null or empty list, myText stays null and setData does
                // nothing.
                myText = (Text) myJobCard.getProcedures().get(position);
            }
        }

        root = v.findViewById(R.id.rootContainer);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        clearText = view.findViewById(R.id.txtClear);
        doneTv = view.findViewById(R.id.continue_tv);
        clearNDoneLinear = view.findViewById(R.id.clear_n_done_linear);
        clearNDoneLinear.setVisibility(View.GONE);
        editText = view.findViewById(R.id.editText);
        editNContniueTable = view.findViewById(R.id.tableLayout);
        editLinear = view.findViewById(R.id.layout_edit);
        continueLinear = view.findViewById(R.id.layoutContinue);
        layoutRestriction = view.findViewById(R.id.layoutRestriction);
        layoutRestriction.setVisibility(View.GONE);
        textContinue = view.findViewById(R.id.txtContinue);
        isViewOnlyLayout = view.findViewById(R.id.view_only_msg);
        textViewOnlyContinue = isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);

        new HasAccessTask().execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears the one-shot from-list flag so it is read only on the first screen opened from
        // the list.
        if (Preferences.getFromList(getActivity())) {
            Preferences.setFromList(getActivity(), false);
        }

        if (myText != null) {
            if (myText.getNeedLOC() != null) {
                mNeedLoc = myText.getNeedLOC();
            }

            // mText is taken from the step only when the step also has a description. Otherwise it
            // stays null and the field starts empty with the hint.
            if (myText.getDescription() != null) {
                if (myText.getText() != null) {
                    mText = myText.getText();
                }
            }
        }


        textContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onContinueClicked();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the clear/done row only while the field holds text, so an emptied field
                // hides it again.
                if (editable.toString().isEmpty()) {
                    clearNDoneLinear.setVisibility(View.GONE);
                } else {
                    clearNDoneLinear.setVisibility(View.VISIBLE);
                }
            }
        });

        textViewOnlyContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onContinueClicked();
            }
        });
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getActivity());
            }
        });
        // In view-only mode the edit/continue table is hidden and the field disabled. The clear
        // handler is also left unset, so the clear control does nothing.
        if (Preferences.getIsViewOnly(getActivity())) {
            editNContniueTable.setVisibility(View.GONE);
            editText.setEnabled(false);
        } else {
            clearText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editText.setText("");
                    editText.setHint(getString(R.string.pro_text_hint));
                }
            });
        }

        // Done leaves edit mode: it closes the keyboard, disables the field and brings back the
        // edit/continue table.
        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(getActivity());
                editNContniueTable.setVisibility(View.VISIBLE);
                clearNDoneLinear.setVisibility(View.GONE);
                editText.setEnabled(false);
            }
        });

        continueLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setData();
            }
        });

        // Edit is the reverse of Done. It enables and focuses the field before showKeyboard, so
        // the typed input goes to this field.
        editLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setEnabled(true);
                editNContniueTable.setVisibility(View.GONE);
                editText.requestFocus();
                clearNDoneLinear.setVisibility(View.VISIBLE);
                showKeyboard(editText);
            }
        });



        /*Keyboard listener to manage the max height of the text field */
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                // screenHeight is the full root view height, while r.bottom is the bottom of the
                // visible frame. Their difference is how much the keyboard or system bar covers.
                int screenHeight = root.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // The 15% threshold keeps a navigation bar from counting as a keyboard. For
                // example, with a 2000 px screen and r.bottom at 1200, 800 px is covered, which is
                // above 300, so the keyboard counts as open.
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    // it better to run your code after laying out the others layout,
                    // post { } is most useful in this case when doing anything related to the height of some layout.
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            // height is ready
                            shouldSetMaxHeight = true;
                            // Limits the field to the space above the keyboard minus 268 dp for
                            // the surrounding controls. In the example that is 2000 − 800 − the
                            // pixel value of 268 dp.
                            editText.setMaxHeight(screenHeight - keypadHeight
                                    - Network.dpToPx(138)
                                    - Network.dpToPx(130)

                            );
                        }
                    });

                } else {
                    // keyboard is closed
                    if (shouldSetMaxHeight) {
                        // A closing keyboard with text in the field switches to review mode, just
                        // as Done would.
                        if (!editText.getText().toString().isEmpty()) {
                            editNContniueTable.setVisibility(View.VISIBLE);
                            clearNDoneLinear.setVisibility(View.GONE);
                            editText.setEnabled(false);
                        }
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("key", "max height set ");
                                // Restores the no-keyboard height: the screen minus 329 dp of
                                // fixed controls. This is the same formula as the initial setup
                                // further down.
                                editText.setMaxHeight(screenHeight
                                        - Network.dpToPx(97)
                                        - Network.dpToPx(72)
                                        - Network.dpToPx(90)
                                        - Network.dpToPx(70)

                                );
                                shouldSetMaxHeight = false;
                            }
                        });
                    }
                }
            }
        });

        // Posted so that it runs after the field is laid out. The getActivity check skips the work
        // if the fragment has already been detached.
        editText.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    editText.setMaxHeight(getScreenHeight()
                            - Network.dpToPx(97)
                            - Network.dpToPx(72)
                            - Network.dpToPx(90)
                            - Network.dpToPx(70)

                    );

                    // With no saved text, the field is cleared so that the hint shows.
                    if (mText == null || mText.isEmpty()) {
                        editText.setText("");
                        editText.setHint(getString(R.string.pro_text_hint));
                    }


                }
            }
        });

    }
    /**
     * Returns the height of the window's root view. The keyboard does not change this height, so
     * it matches the screenHeight used by the layout listener.
     */
    private int getScreenHeight(){
        Rect rect = new Rect();
        root.getWindowVisibleDisplayFrame(rect);

        return root.getRootView().getHeight();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Saved text puts the fragment straight into review mode. Without saved text, view-only
        // users see the view-only message instead of an editor they cannot use.
        if (mText != null && !mText.isEmpty()) {
            if (!isOneTimeSet) {
                isOneTimeSet = true;
                editText.setText(mText);
                editNContniueTable.setVisibility(View.VISIBLE);
                clearNDoneLinear.setVisibility(View.GONE);
                editText.setEnabled(false);
            }
        } else {
            if (Preferences.getIsViewOnly(getActivity())) {
                isViewOnlyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on Continue. Empty text or a missing step leaves everything unchanged and does not
     * notify the listener.
     */
    public void setData() {
        mText = editText.getText().toString();
        if (!mText.isEmpty()) {

            if (myText != null) {
                // Once a difference has been seen, isUpdated stays true, so every later Continue
                // writes the step again.
                if (!mText.equals(myText.getText())) {
                    isUpdated = true;
                }
                if (isUpdated) {
                    if (Preferences.getUserId(getActivity()) != null) {
                        myText.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                    }
                    // Latitude and longitude are parsed from the stored preference strings. A
                    // value of 0 counts as no fix in the check below.
                    myText.setLat(Double.parseDouble(Preferences.getLat(getActivity())));
                    myText.setLong(Double.parseDouble(Preferences.getLng(getActivity())));
                    // When the step needs a location and none is known, the user gets a waiting
                    // message and nothing is saved. Continue can be pressed again after a fix
                    // arrives.
                    if (mNeedLoc) {
                        if (myText.getLat() == null || myText.getLat() == 0 || myText.getLong() == null || myText.getLong() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    myText.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                    myText.setText(mText);
                    // Puts the updated step back into this fragment's copy of the card's
                    // procedures list at the same index before moving on.
                    myJobCard.getProcedures().set(position, myText);
                    mListener.onContinueClicked();
                } else {
                    mListener.onContinueClicked();

                }
            }
        }
    }


    /**
     * Static, and uses the decor view's window token, so it closes the keyboard whichever view has
     * focus. It returns quietly when the activity or its window is missing.
     */
    public static void hideKeyboard(Activity activity) {

        if (activity != null) {
            if (activity.getWindow() != null) {
                if (activity.getWindow().getDecorView() != null) {
                    android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);

                }
            }
        }
    }

    /**
     * toggleSoftInput switches the keyboard's state rather than only opening it. It relies on the
     * fragment being attached, because it calls getActivity.
     */
    public void showKeyboard(View v) {

        if (v != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Decides whether the restriction overlay shows. doInBackground yields true, so onPostExecute
     * keeps the overlay hidden; a false result would show it over the step.
     */
    private class HasAccessTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (!aBoolean) {
                layoutRestriction.setVisibility(View.VISIBLE);
            } else {
                layoutRestriction.setVisibility(View.GONE);
            }
        }
    }

}
