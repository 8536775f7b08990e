/*
 * Shows one message step from a job card's procedure list and holds its continue control behind a
 * countdown until the step may be left. newInstance packs the listener, job card and position into
 * arguments. onCreateView picks the message, onViewCreated binds and hides views, and
 * onActivityCreated fills in text, delay, click handlers and the view-only overlay. The first
 * onResume runs initialize through doOnVisible, and later visibility hints rerun it once isLoading
 * is false. Any continue tap goes to setData, which stamps the user, location and time on the
 * message unless view-only, then notifies the listener.
 */
package com.quanetro.procedures.fragments;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import co.quanetro.apputils.Preferences;

import com.quanetro.procedures.R;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.Message;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewCustom;
import com.quanetro.procedures.utilities.TextViewNormal;

public class MessageFragment extends Fragment {

    /**
     * Argument bundle keys shared by newInstance and onCreateView, so the two must stay in step.
     */
    private static final String POSITON = "msg_position";
    private static final String SCALE = "msg_scale";
    private static final String LISTENER = "msg_listener";
    private static final String JOBCARD = "msg_jobcard";
    private CountDownTimer countDownTimer;
    RelativeLayout root;
    ScrollView scrollView;
    TextViewNormal textBody;
    TextViewNormal textDesc;
    TextViewNormal textContinue;
    TextViewNormal textViewOnlyContinue;
    RelativeLayout layoutViewOnly;
    private RelativeLayout continureLayoutRel,timerRel;
    CardView layoutContinue;
    RelativeLayout layoutRestriction;
    RelativeLayout childLayout;
    TextViewCustom timerTv;
    private ProgressBar progressBar;
    TextView textBodyHtml;
    Methods.FragmentActionListener mListener;
    JobCard myJobCard = null;
    Message myMessage = null;
    int position;
    /**
     * Countdown length in milliseconds, 5000 unless the message gives a delay in seconds.
     */
    Long mDelayTime = 5000l;
    Boolean isHtml = false;
    Boolean isSkip = false;
    Boolean isRestricted = false;
    Boolean isVisible = false;
    Boolean isContinueVisible = false;
    /**
     * Starts true so visibility hints arriving before the first onResume do not call initialize;
     * doOnVisible clears it.
     */
    Boolean isLoading = true;
    Boolean isAnimated = false;
    /**
     * Lets only the first onResume start the countdown, so coming back from a pause does not
     * restart it.
     */
    private boolean shouldStartTimer = true;

    /**
     * The listener and job card go in through putSerializable, so both must be Serializable; the
     * position is the message's index in the job card's procedure list.
     */
    public static Fragment newInstance(Context context, Methods.FragmentActionListener listenre, JobCard jobCard, int pos, float scale) {
        Bundle b = new Bundle();
        b.putInt(POSITON, pos);
        b.putFloat(SCALE, scale);
        b.putSerializable(LISTENER, listenre);
        b.putSerializable(JOBCARD, jobCard);
        return Fragment.instantiate(context, MessageFragment.class.getName(), b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        // Reads the arguments written by newInstance; getArguments() is assumed non-null, as it is
        // for fragments built through newInstance.
        position = this.getArguments().getInt(POSITON);
        mListener = (Methods.FragmentActionListener) this.getArguments().getSerializable(LISTENER);
        myJobCard = (JobCard) this.getArguments().getSerializable(JOBCARD);
        if (myJobCard != null && myJobCard.getProcedures() != null && myJobCard.getProcedures().size() > 0) {
            // The procedure at this position is cast to Message, so the list entry there must be a
            // Message; with no procedures myMessage stays null and most later steps do nothing.
            myMessage = (Message) myJobCard.getProcedures().get(position);
        }
        root = view.findViewById(R.id.rootContainer);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textDesc = view.findViewById(R.id.txtDesc);
        textBody = view.findViewById(R.id.txtBody);
        textBodyHtml = view.findViewById(R.id.txtBodyHtml);
        layoutContinue = view.findViewById(R.id.layoutContinue);
        layoutRestriction = view.findViewById(R.id.layoutRestriction);
        childLayout = view.findViewById(R.id.childLayout);
        layoutViewOnly = view.findViewById(R.id.layout_view_only);
        // Restriction, view-only, continue and both body views start hidden; onActivityCreated and
        // initialize decide which ones to show.
        layoutRestriction.setVisibility(View.GONE);
        layoutViewOnly.setVisibility(View.GONE);
        textContinue = view.findViewById(R.id.txtContinue);
        textViewOnlyContinue = view.findViewById(R.id.txtContinueViewOnly);
        scrollView = view.findViewById(R.id.scrollView);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_circular);
        timerTv = (TextViewCustom) view.findViewById(R.id.timer_tv);
        continureLayoutRel = view.findViewById(R.id.tableLayout);
        timerRel = view.findViewById(R.id.timer_rel);
        continureLayoutRel.setVisibility(View.GONE);
        textBodyHtml.setVisibility(View.GONE);
        textBody.setVisibility(View.GONE);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (myMessage != null) {
            if (myMessage.getIsHTML() != null) {
                // The HTML and skip flags keep their false defaults when the message leaves them
                // null.
                isHtml = myMessage.getIsHTML();
            }
            if (myMessage.getCanSkip() != null) {
                isSkip = myMessage.getCanSkip();
            }

            if (myMessage.getMessageBody() != null) {
                if (isHtml) {
                    Spanned result;
                    // On API 24 and later fromHtml needs an explicit mode; the legacy mode matches
                    // what the one-argument form does on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        result = Html.fromHtml(myMessage.getMessageBody(), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        result = Html.fromHtml(myMessage.getMessageBody());
                    }
                    textBodyHtml.setVisibility(View.VISIBLE);
                    textBody.setVisibility(View.GONE);
                    textBodyHtml.setText(result);
                } else {
                    textBodyHtml.setVisibility(View.GONE);
                    textBody.setVisibility(View.VISIBLE);
                    textBody.setText(Methods.getStringFormatA(myMessage.getMessageBody()));
                }
            }
            if (myMessage.getDescription() != null) {
                textDesc.setText(Methods.getStringFormatA(myMessage.getDescription()));
            }

            if (myMessage.getDelayTime() != null) {
                // The delay is stored in seconds, so 30 becomes 30000 ms for the countdown.
                mDelayTime = myMessage.getDelayTime() * 1000L;
            }

        }
        // All three continue controls, the plain text, its card and the view-only text, do the
        // same thing.
        textContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setData();

            }
        });
        layoutContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setData();
            }
        });

        textViewOnlyContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setData();
            }
        });

        if (Preferences.getFromList(getActivity())) {
            Preferences.setFromList(getActivity(), false);
        }
        // The view-only overlay is shown only for a step no user has completed yet. Without a
        // message the overlay stays hidden.
        if (Preferences.getIsViewOnly(getActivity()) && myMessage != null && myMessage.getUserId() == null) {
            layoutViewOnly.setVisibility(View.VISIBLE);
        } else {
            layoutViewOnly.setVisibility(View.GONE);
        }
    }

    /**
     * Sets isVisible and, only on the first resume, runs the visibility work.
     */
    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        if (shouldStartTimer) {
            shouldStartTimer = false;
            doOnVisible();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    /**
     * Cancelling the timer stops onTick and onFinish from touching views after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        isVisible = false;
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
        // Reruns initialize each time the fragment becomes visible after the first load, which
        // restarts the countdown from the full delay.
        if (isVisible && !isLoading) {
            initialize(isSkip);
        }
    }

    /**
     * Holds isLoading true during the call so a visibility hint arriving meanwhile does not start
     * a second initialize.
     */
    public void doOnVisible() {
        isLoading = true;
        initialize(isSkip);
        isLoading = false;
    }

    /**
     * Picks how the continue control appears: right away when the step can be skipped or already
     * has a user id, otherwise after a countdown. Does nothing while restricted or without a
     * message.
     */
    public void initialize(final boolean isSkip) {
        isContinueVisible = isSkip;
        if (!isRestricted && myMessage != null) {
            if (myMessage.getShortDescription() != null) {
                if (mListener != null) {
                    // Passes the short description to the listener, which can show it outside this
                    // fragment.
                    mListener.onDescriptionChange(myMessage.getShortDescription());
                }
            }
            if(isSkip) {
                timerRel.setVisibility(View.GONE);
                continureLayoutRel.setVisibility(View.VISIBLE);
            }else if(myMessage.getUserId()!=null){
                timerRel.setVisibility(View.GONE);
                continureLayoutRel.setVisibility(View.VISIBLE);
            }else{
                // Count down the delay before the continue button is shown
                timerRel.setVisibility(View.VISIBLE);
               // The bar starts full and drains toward zero as time runs out.
               progressBar.setProgress(100);
                // Cancels any earlier countdown so two timers never write to the same views.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Ticks once per second over mDelayTime; the continue layout appears only in
                // onFinish.
                countDownTimer = new CountDownTimer(mDelayTime ,1000) {
                    public void onTick(long millisUntilFinished) {
                        // Whole seconds left, rounded down: 3999 ms left shows 3.
                        long timer = millisUntilFinished /1000;
                        // Counts of 1000 seconds or more show as "1k+" so the text stays short.
                        if (timer >= 1000L){
                            timerTv.setText("1k+");
                        }
                        else{
                            timerTv.setText(String.valueOf(timer));
                        }
                        Log.e("timer", String.valueOf(timer));
                        // Remaining seconds as a percentage of the whole delay: with a 5000 ms
                        // delay and 3 seconds left, 3 / 5 * 100 gives 60.
                        final long progress = (long) ((float) timer / (int)(mDelayTime/1000) * 100f);
                        progressBar.setProgress((int)progress);
                    }
                    public void onFinish() {
                        progressBar.setProgress(0);
                        // Clears the field so a later initialize does not cancel a timer that has
                        // already finished.
                        countDownTimer = null;
                        Log.e("button", "timer finish");
                        timerTv.setText("0");
                        continureLayoutRel.setVisibility(View.VISIBLE);
                    }
                }.start();
            }
        }
    }



    /**
     * Converts dp to pixels with the system display density; 16 dp at density 2.0 gives 32 px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Animates the view's layout width from min to max pixels over duration milliseconds, easing
     * in and out and relaying out on each frame.
     */
    public void animateView(final RelativeLayout view, int min, int max, long duration) {

        ValueAnimator valueAnimator = ValueAnimator.ofInt(min, max).setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Integer value = (Integer) animator.getAnimatedValue();
                view.getLayoutParams().width = value.intValue();
                view.requestLayout();
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(valueAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    /**
     * Like animateView, but animates the height and sets isAnimated.
     */
    public void animateViewH(final RelativeLayout view, int min, int max, long duration) {
        isAnimated = true;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(min, max).setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Integer value = (Integer) animator.getAnimatedValue();
                view.getLayoutParams().height = value.intValue();
                view.requestLayout();
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(valueAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }


    /**
     * Runs on any continue tap. In view-only mode nothing is stamped, but the listener is still
     * told to continue.
     */
    public void setData() {
        if (myMessage != null) {
            if (!Preferences.getIsViewOnly(getActivity())) {
                // Keeps the user id of whoever first completed the step; the stored preference id
                // must parse as an integer.
                if (Preferences.getUserId(getActivity()) != null && myMessage.getUserId() == null) {
                    myMessage.setUserId(Integer.parseInt(Preferences.getUserId(getActivity())));
                }

                // Location is replaced from preferences when either coordinate is null or exactly
                // 0, and both stored strings must parse as doubles.
                if (myMessage.getLat() == null || myMessage.getLat() == 0 || myMessage.getLong() == null || myMessage.getLong() == 0) {
                    myMessage.setLat(Double.parseDouble(Preferences.getLat(getActivity())));
                    myMessage.setLong(Double.parseDouble(Preferences.getLng(getActivity())));
                }
                myMessage.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
                // Writes the stamped message back into the job card at the same index, so the
                // change is kept in the list the job card holds.
                myJobCard.getProcedures().set(position, myMessage);
            }
            mListener.onContinueClicked();
        }
    }

    private class HasAccessTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                layoutRestriction.setVisibility(View.VISIBLE);
                isRestricted = true;
            } else {
                isRestricted = false;
                layoutRestriction.setVisibility(View.GONE);
            }

        }
    }
}
