/*
 * Shows guided tap-target highlights over on-screen views, using TapTargetView and ShowCaseObject
 * records from the database. loadShowCase queries the records for a screen name and keeps those
 * not yet viewed whose component type matches and whose tagged view is visible. It then passes the
 * matched views and records to createSquential as two parallel lists. Each step the user completes
 * marks its record viewed and saves it, so a later load skips that record. The instance variant
 * also reports the end of the sequence to a Listener, and createShowCase shows one target with
 * fixed text.
 */
package co.quanetro.apputils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.quanetro.dbmodule.dbmodels.ShowCaseObject;

import java.util.ArrayList;
import java.util.List;

public class ShowCaseView {

    /**
     * Holds the Listener most recently passed to the instance createSquential. The sequence
     * callback uses the listener captured from that call's parameter.
     */
    private Listener listener;

    /**
     * Shows a single target with fixed title and description texts. cancelable(false) keeps a tap
     * outside the target from dismissing it, and the click handler only defers to the library's
     * default behaviour.
     */
    public static void createShowCase(Activity activity, View view) {
        TapTargetView.showFor(activity, TapTarget.forView(view, "CaptureButton Icon", "Click here for viewing account details")
                .outerCircleColor(R.color.bpBlue)
                .outerCircleAlpha(0.96f)
                .targetCircleColor(R.color.white)
                .titleTextSize(20)
                .titleTextColor(R.color.white)
                .descriptionTextSize(10)
                .descriptionTextColor(R.color.white)
                .textColor(R.color.white)
                .textTypeface(Typeface.SANS_SERIF)
                .dimColor(R.color.black)
                .drawShadow(true)
                .cancelable(false)
                .tintTarget(false)
                .transparentTarget(true)
                .targetRadius(40), new TapTargetView.Listener() {
            @Override
            public void onTargetClick(TapTargetView view) {
                super.onTargetClick(view);
            }
        });
    }

    /**
     * viewList and showCaseObjectList must be parallel and in the same order, with at least as
     * many records as views. Each target gets its index as its id so that the step callback can
     * find its record again. An empty or null viewList shows nothing.
     */
    public static void createSquential(Activity activity, List<View> viewList, List<ShowCaseObject> showCaseObjectList) {
        if (viewList != null && viewList.size() > 0) {
            TapTarget[] arr = new TapTarget[viewList.size()];
            for (int i = 0; i < viewList.size(); i++) {
                View v = viewList.get(i);
                ShowCaseObject object = showCaseObjectList.get(i);
                // The record's colours are hex digits without '#'. For example "1E88E5" becomes
                // "#1E88E5". A malformed value makes Color.parseColor throw
                // IllegalArgumentException and stops the whole sequence from starting.
                arr[i] = TapTarget.forView(v, object.getTitle(), object.getDesc())
                        .titleTextSize(20)
                        .titleTextColor(R.color.white)
                        .descriptionTextSize(15)
                        .cancelable(false)
                        .tintTarget(false)
                        .targetCircleColorInt(Color.parseColor("#" + object.getSubColor()))
                        .outerCircleColorInt(Color.parseColor("#" + object.getMainColor()))
                        .id(i);
            }
            // Every target is non-cancelable, and the finish and cancel callbacks do nothing here,
            // so only completed steps have any lasting effect.
            new TapTargetSequence(activity).targets(arr).listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceFinish() {
                }

                @Override
                public void onSequenceStep(TapTarget tapTarget, boolean b) {
                    // The id set when the target was built equals its list index, so it selects
                    // the record that matches the highlighted view.
                    int id = tapTarget.id();
                    showCaseObjectList.get(id).setViewed(true);
                    // Saving the record with viewed set to true is what makes loadShowCase skip it
                    // next time.
                    showCaseObjectList.get(id).save();
                }

                @Override
                public void onSequenceCanceled(TapTarget tapTarget) {

                }
            }).start();
        }
    }


    public static void loadShowCase(Activity activity, View view, String viewName) {
        // Nothing happens when the activity is null or when the showcase flag in Preferences is
        // false.
        if (activity != null && Preferences.hasShowcaseDb(activity)) {
            List<View> viewList = new ArrayList<>();
            List<ShowCaseObject> showCaseObjectList = new ArrayList<>();
            //method to load showcaseobject by view_name

            List<ShowCaseObject> objectList = ShowCaseObject.find(ShowCaseObject.class, "view_Name = ? ", viewName);
            if (objectList != null && objectList.size() > 0) {
                for (int i = 0; i < objectList.size(); i++) {
                    ShowCaseObject object = objectList.get(i);
                    // Records already marked viewed are skipped, so each record is shown at most
                    // once until its flag is reset.
                    if (!object.isViewed()) {
                        View v = null;
                        // Only "button" and "Create New Template" types are matched, ignoring
                        // case. Any other type leaves v null and is dropped. The lookup compares
                        // tags as strings: a component id of 7 matches a view tagged "7" but not
                        // one tagged with the Integer 7.
                        if (object.getComponentType().equalsIgnoreCase("button")) {
                            v = view.findViewWithTag(String.valueOf(object.getComponentId()));
                        }
                        if (object.getComponentType().equalsIgnoreCase("Create New Template")) {
                            v = view.findViewWithTag(String.valueOf(object.getComponentId()));
                        }
                        // A record is added only together with its view, which keeps the two lists
                        // aligned index by index for createSquential.
                        if (v != null && v.getVisibility() == View.VISIBLE) {
                            viewList.add(v);
                            showCaseObjectList.add(object);
                        }
                    }
                }
                if (viewList.size() > 0 && showCaseObjectList.size() > 0)
                    createSquential(activity, viewList, showCaseObjectList);
            }
        }

    }

    /**
     * Works like the static version but keeps the library's default text sizes and reports
     * completion. The listener must be non-null, because onSequenceFinish calls it directly.
     */
    public void createSquential(Activity activity, Listener listener, List<View> viewList, List<ShowCaseObject> showCaseObjectList) {
        this.listener = listener;
        if (viewList != null && viewList.size() > 0) {
            TapTarget[] arr = new TapTarget[viewList.size()];
            for (int i = 0; i < viewList.size(); i++) {
                View v = viewList.get(i);
                ShowCaseObject object = showCaseObjectList.get(i);
                arr[i] = TapTarget.forView(v, object.getTitle(), object.getDesc()).cancelable(false).tintTarget(false).targetCircleColorInt(Color.parseColor("#" + object.getSubColor())).outerCircleColorInt(Color.parseColor("#" + object.getMainColor())).id(i);
            }
            new TapTargetSequence(activity).targets(arr).listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceFinish() {
                    // Runs only after the user has gone through every target. A cancel is not
                    // reported.
                    listener.onSequenceSuccess(true);
                }

                @Override
                public void onSequenceStep(TapTarget tapTarget, boolean b) {
                    int id = tapTarget.id();
                    showCaseObjectList.get(id).setViewed(true);
                    showCaseObjectList.get(id).save();
                }

                @Override
                public void onSequenceCanceled(TapTarget tapTarget) {

                }
            }).start();
        }
    }

    /**
     * Receives true when the instance sequence finishes. No call is made for a cancelled sequence.
     */
    public interface Listener {
        void onSequenceSuccess(boolean isFinish);

    }
}
