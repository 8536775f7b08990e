package com.quanetro.procedures.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.R;
import com.quanetro.procedures.models.Date;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows one DATE procedure step of a job card. The picked date is held in mTicks in .NET tick form
 * and is written back into the job card only when Continue is pressed outside view-only mode.
 */
public class DateFragment extends Fragment {

    /**
     * Bundle keys carry a "date_" prefix so they stay apart from the keys FeatureFragment uses for
     * its own arguments.
     */
    private static final String POSITON = "date_position";
    private static final String SCALE = "date_scale";
    private static final String LISTENER = "date_listener";
    private static final String JOBCARD = "date_jobcard";

    JobCard myJobCard = null;
    Date myDate = null;
    int position;

    private RelativeLayout isViewOnlyLayout;

    //*_________Whether a location reading is required before the date can be saved.
    Boolean mNeedLoc = false;

    //*_________TextDate refers to the textView which displays the current date. The current date
    //_________is either the system date if no date has been selected yet, or the date selected
    //_________by the user.
    //_________EditDateCard refers to the edit card which opens the date picker; the result
    //_________is displayed in textDate.
    //_________LayoutContinue refers to the button that saves the selected date and continues.
    TextViewNormal textDate, textContinue;
    CardView editDateCard;
    CardView layoutContinue;
    ImageView iv_continue;
    RelativeLayout layoutRestriction;
    TextViewNormal textViewOnlyContinue;

    //*_________We use the isUpdated Boolean to determine whether the selected date has been
    //_________altered.
    Boolean isUpdated = false;
    //*_________dateFormatter refers to the format in the Simple Date Formatter which we use
    //_________to change the date set by the user to a human readable format.
    SimpleDateFormat dateFormatter;

    Methods.FragmentActionListener mListener;

    Long mTicks;
    RelativeLayout root;

    /**
     * The listener and job card travel through the Bundle as Serializable, so both types must stay
     * Serializable or putSerializable fails when the state is saved.
     */
    public static Fragment newInstance(Context context, Methods.FragmentActionListener listener, JobCard jobCard, int position, float scale) {
        Bundle b = new Bundle();
        b.putInt(POSITON, position);
        b.putFloat(SCALE, scale);
        b.putSerializable(LISTENER, listener);
        b.putSerializable(JOBCARD, jobCard);

        return Fragment.instantiate(context, DateFragment.class.getName(), b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_date, container, false);

        position = getArguments().getInt(POSITON);
        // The scale value is read here and then dropped; this fragment never uses it.
        getArguments().getFloat(SCALE);

        //*_________Checks for the listener that will be called when the fragment
        //_________wants to perform an action
        mListener = (Methods.FragmentActionListener) getArguments().getSerializable(LISTENER);
        //*_________Checks the JobCard class for the selected Date model and assigns it to myDate
        myJobCard = (JobCard) getArguments().getSerializable(JOBCARD);
        // myDate stays null when the job card has no procedures. In that case setData() does
        // nothing and Continue on the data-entry card has no effect.
        if ((myJobCard != null) && (myJobCard.getProcedures() != null) && (myJobCard.getProcedures().size() > 0)) {
            // The cast assumes the procedure at this position is a Date. Any other model type
            // throws ClassCastException here.
            myDate = (Date) myJobCard.getProcedures().get(position);
        }

        root = (RelativeLayout) rootView.findViewById(R.id.rootContainer);
        return rootView;
    }

    //*_________In this method we initialise the widgets and the date formatter.
    @Override
    public void onViewCreated ( View view, Bundle savedInstanceState ) {
        super.onViewCreated ( view, savedInstanceState );

        //*_________Initialise the widgets in the layout XML
        textDate = (TextViewNormal) view.findViewById(R.id.txtDate);
        layoutContinue = (CardView) view.findViewById(R.id.layoutContinue);
        layoutRestriction = (RelativeLayout) view.findViewById(R.id.layoutRestriction);
        layoutRestriction.setVisibility(View.GONE);
        //*_________The textContinue is a textView within the layoutContinue this makes a nicer UI
        //_________that maintains proper alignment of the text relative to the continue icon
        textContinue = (TextViewNormal) view.findViewById(R.id.txtContinue);
        editDateCard = (CardView) view.findViewById(R.id.edit_card);

        isViewOnlyLayout = (RelativeLayout) view.findViewById(R.id.view_only_msg);
        textViewOnlyContinue = isViewOnlyLayout.findViewById(R.id.txtContinueViewOnly);

        //*_________The dateFormatter will allow the date to be set in the selected format can be changed
        dateFormatter = new SimpleDateFormat ( "dd - MMM - yyyy", Locale.US );
    }

    //*_________In this method we load the saved values from the model and register the
    //_________click listeners of the fragment.
    @Override
    public void onActivityCreated ( Bundle savedInstanceState ) {
        super.onActivityCreated ( savedInstanceState );

        //*_________Reset the from-list flag if it is set.
        if (Preferences.getFromList(getActivity())) {
            Preferences.setFromList(getActivity(), false);
        }
        //*_________If a Date model exists, we load the location requirement and any
        //_________previously selected date from it.
        if (myDate != null) {
            if (myDate.getNeedLOC() != null) {
                mNeedLoc = myDate.getNeedLOC();
            }
            // A saved date overrides the system-date default that onResume() would otherwise
            // display.
            if (myDate.getSelectedDate() != null) {
                mTicks = myDate.getSelectedDate();
            }
        }

        textContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onContinueClicked();
            }
        });

        // In view-only mode the edit card is hidden, so mTicks can change only through onResume()
        // and never through the picker.
        if(!Preferences.getIsViewOnly(getActivity())) {
            //*_________A click listener is registered with the date card, when clicked, the
            //_________showDatePickerDialog() method is called, allowing the user to chose a date.
            editDateCard.setVisibility(View.VISIBLE);
            editDateCard.setOnClickListener ( new View.OnClickListener () {
                @Override
                public void onClick ( View view ) {
                    showDatePickerDialog ();
                }
            } );
        }else{
            editDateCard.setVisibility(View.GONE);
        }

        //*_________Set the on click listener for the view only layout continue btn
        textViewOnlyContinue.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                mListener.onContinueClicked();
            }
        } );

        //*_________On Layout Continue click the user is checked if he is in view only mode,
        //_________if so they are allowed to continue to the next section and setData() is not
        //_________called. If he is in data entry mode then setData() will be fired.
        layoutContinue.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View view ) {
                if(Preferences.getIsViewOnly(getActivity())){
                    mListener.onContinueClicked();
                }else{
                    setData();
                }
            }
        } );
    }

    @Override
    public void onResume() {
        super.onResume();

        java.util.Date date;
        boolean hadNoTicks = mTicks == null;
        // The view-only "no data" message appears only when no date was ever selected.
        if(mTicks != null){
            isViewOnlyLayout.setVisibility(View.GONE);
            date =Methods.fromDotNetTicks (mTicks);
        }else{
            if(Preferences.getIsViewOnly(getActivity())){
                isViewOnlyLayout.setVisibility(View.VISIBLE);
            }
            //*_________ If there is no date, we make the calendar use the system date
            date = Methods.fromDotNetTicks(Methods.fromMilliTo(System.currentTimeMillis()));
        }

        // updateUI() also sets mTicks, so outside view-only mode mTicks is never null after the
        // first resume. Even an untouched date then counts as a change in setData() when the
        // model has no date yet.
        updateUI(date);
        if (hadNoTicks && Preferences.getIsViewOnly(getActivity())) {
            mTicks = null;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //*_________The showDatePickerDialog method is called when the clickListener of the editCard
    //_________is clicked, this will display a dialog of the date picker for the user to track
    //_________the date using the android calendar.
    //*_________The dialog has been modified using the setTitle, getButton and setTextColor methods
    public void showDatePickerDialog () {
        // The picker always opens on today's date, not on the date already selected.
        Calendar currentDate = Calendar.getInstance ();
        DatePickerDialog datePickerDialog = new DatePickerDialog ( getActivity (), new DatePickerDialog.OnDateSetListener () {
            @Override
            public void onDateSet ( DatePicker view, int year, int monthOfYear, int dayOfMonth ) {
                // newDate keeps the current time of day and changes only the calendar date.
                // Because of that, ticks for the same day still differ between picks.
                Calendar newDate = Calendar.getInstance ();
                newDate.set ( year, monthOfYear, dayOfMonth );
                //*_________Calls the updateUI method, sending it the value of newDate
                updateUI ( newDate.getTime () );
            }
        }, currentDate.get ( Calendar.YEAR ), currentDate.get ( Calendar.MONTH ), currentDate.get ( Calendar.DAY_OF_MONTH ) );

        //*_________The dialog title is left blank.
        datePickerDialog.setTitle ( "" );
        datePickerDialog.show ();

        // getButton() returns the buttons only after show(). Called before show(), it would give
        // null and setTextColor would throw.
        Button positive = datePickerDialog.getButton ( DatePickerDialog.BUTTON_POSITIVE );
        positive.setTextColor ( ContextCompat.getColor ( getActivity (), R.color.backgroundTop ) );
        Button negative = datePickerDialog.getButton ( DatePickerDialog.BUTTON_NEGATIVE );
        negative.setTextColor ( ContextCompat.getColor ( getActivity (), R.color.backgroundTop ) );
    }

    //*_________The updateUI method is called to set the date in the set format and display it to the
    //_________user in the dateCard
    public void updateUI ( java.util.Date newDate ) {
        textDate.setText ( dateFormatter.format ( newDate ) );
        // Ticks are derived from the same Date that is shown, so the stored value always matches
        // the displayed text.
        mTicks = Methods.fromMilliTo(newDate.getTime());
    }

    //*_________The setData method is called when Layout Continue is clicked. Inside we compare the
    //_________selected date with the date already set in the model. If it differs, isUpdated is
    //_________set to true and the model is updated before continuing.
    public void setData(){

        //*_________The isUpdated Boolean is set to true if the user makes any change to the
        //_________currently selected date.
        if(mTicks != null && myDate != null) {
            // equals() is false when the model date is null, so a first selection always counts as
            // an update.
            if (!mTicks.equals(myDate.getSelectedDate())) {
                // isUpdated is never reset. Once it is true, every later Continue writes the model
                // again.
                isUpdated = true;
            }

            //*_________If the user has altered anything in this fragment.
            if (isUpdated) {

                //*_________Before saving the data, the current user Id, Latitude
                //_________and Longitude are all set.
                if (Preferences.getUserId(getActivity()) != null) {
                    // parseInt throws NumberFormatException if the stored user id is not numeric.
                    myDate.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                }
                // Lat and Lng are parsed with no null check, so a missing or non-numeric
                // preference throws here.
                myDate.setLat(Double.parseDouble(Preferences.getLat(getActivity())));
                myDate.setLong(Double.parseDouble(Preferences.getLng(getActivity())));

                //*_________If the process requires a latitude and longitude reading, means that
                //_________needLOC is true, but the mLat and mLong refer to 0, then the user will
                //_________be informed that he cannot proceed.
                if (mNeedLoc) {
                    // A coordinate of exactly 0 counts as "no reading yet". The step is blocked
                    // and Continue does nothing until a non-zero value is stored.
                    if ((myDate.getLat () == null) || (myDate.getLat() == 0) || (myDate.getLong () == null) || (myDate.getLong () == 0)) {

                        Toast.makeText(getActivity(), getString(R.string.pro_waiting_for_loc),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // DateTime records when the entry was saved, while SelectedDate holds the date the
                // user chose.
                myDate.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                myDate.setSelectedDate(mTicks);
                //*_________We set the updated myDate in the myJobCard model
                myJobCard.getProcedures().set(position, myDate);
            }
            // Continue fires whether or not the date changed, as long as both mTicks and myDate
            // exist.
            mListener.onContinueClicked();
        }
    }
    private class HasAccessTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }
        @Override
        protected void onPostExecute(Boolean hasAccess) {
            super.onPostExecute(hasAccess);
            // doInBackground() always returns true, so this task can only ever hide the
            // restriction layout.
            if (!hasAccess) {
                layoutRestriction.setVisibility(View.VISIBLE);
            } else {
                layoutRestriction.setVisibility(View.GONE);
            }

        }
    }
}
