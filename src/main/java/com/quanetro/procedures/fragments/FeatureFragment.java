/*
 * Hosts one procedure step of a job card: it reads the step's position, scale, type code, listener
 * and job card from its arguments, shows the step's title and places a child fragment chosen by
 * the type code inside its container. Arguments are read in onCreateView and views are looked up
 * in onViewCreated, and onActivityCreated depends on both having run before it sets the title and
 * commits the child. The child gets the same listener, job card, position and scale, so it works
 * on the same procedure entry as this host.
 */
package com.quanetro.procedures.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.quanetro.procedures.R;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.TextViewNormal;

public class FeatureFragment extends Fragment {
    /**
     * Keys for the arguments bundle; newInstance writes them and onCreateView reads them back, so
     * both sides must use the same constants.
     */
    private static final String POSITON = "feature_position";
    private static final String SCALE = "feature_scale";
    private static final String TYPE = "feature_type";
    private static final String LISTENER = "feature_listener";
    private static final String JOBCARD = "feature_jobcard";

    /**
     * Type code of the step; returnFragment matches it against fixed strings such as "IMG" or
     * "DATE".
     */
    String type;

    int position;
    float scale;

    RelativeLayout root;

    FrameLayout insideContainer;
    TextViewNormal textTitle;

    //_________refer to the specific job being processed.
    JobCard myJobCard = null;

    Methods.FragmentActionListener mListener;

    //*_________The static newInstance is called to initialise the fragment and
    //_________pass any required variables onto the fragment.
    public static Fragment newInstance(Context context,String type, Methods.FragmentActionListener listener,JobCard jobCard, int position, float scale) {
        // Fragment.instantiate attaches this bundle as the fragment's arguments, so the values are
        // available when the fragment is later recreated from its arguments.
        Bundle b = new Bundle();
        b.putInt(POSITON, position);
        b.putFloat(SCALE, scale);
        b.putString(TYPE, type);
        // putSerializable requires the listener and job card types to be Serializable so they can
        // be stored in the bundle.
        b.putSerializable(LISTENER,listener);
        b.putSerializable(JOBCARD, jobCard);
        return Fragment.instantiate(context, FeatureFragment.class.getName(), b);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feature, container, false);

        // Relies on the bundle built by newInstance; the casts assume the stored values have these
        // types.
        mListener = (Methods.FragmentActionListener) getArguments().getSerializable(LISTENER);
        myJobCard = (JobCard) getArguments().getSerializable(JOBCARD);
        position = getArguments().getInt(POSITON);
        scale = getArguments().getFloat(SCALE);
        type = getArguments().getString(TYPE);

        root = (RelativeLayout) rootView.findViewById(R.id.rootContainer);
        return rootView;
    }

    @Override
    public void onViewCreated ( View view, Bundle savedInstanceState ) {
        super.onViewCreated ( view, savedInstanceState );
        //*_________The textTitle refers to the title textView that appears at the top of the fragment
        insideContainer = (FrameLayout) view.findViewById(R.id.insideContainer);
        textTitle = (TextViewNormal) view.findViewById(R.id.txtTitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if((myJobCard != null)){
            // The size check guards the lookup: with three procedures, position 3 skips the title,
            // yet the child fragment below is still committed. The cast assumes each procedure
            // entry is a BaseClass.
            if((myJobCard.getProcedures() != null) && (myJobCard.getProcedures().size()>position)) {
                String title = ((BaseClass)myJobCard.getProcedures().get(position)).getTitle();
                textTitle.setText(Methods.getStringFormatA(title));
            }
            // Using the child fragment manager ties the inner fragment to this host's lifecycle,
            // and replace leaves at most one child in insideContainer.
            getChildFragmentManager().beginTransaction().replace(R.id.insideContainer, returnFragment(type, getActivity(), mListener, myJobCard, position, scale)).commit();
        }
    }

    //*_________The returnFragment method is initiated to return the part of the flow that is
    //_________supposed to be initiated based on the type.
    private Fragment returnFragment( String type, Context context, Methods.FragmentActionListener listener, JobCard jobCard, int position, float scale){
        Fragment f;
        // String switch matching is exact and case-sensitive, so "date" would not match "DATE";
        // any unmatched code reaches the default branch and yields null.
        switch (type){
            case "IMG": // Photos/camera photo
                f = CameraFragment.newInstance(context,listener,jobCard,position,scale);
                break;
            case "MSG": // text message
                f = MessageFragment.newInstance(context,listener,jobCard,position,scale);
                break;
            case "RGX": //Alphanumeric
                f = RegexFragment.newInstance(context,listener,jobCard,position,scale);
                break;
            case "SSR"://Single string response
                f = RadioFragment.newInstance(context,listener,jobCard,position,scale);
                break;
            case "MSC"://Multiple string choices
                f = CheckBoxFragment.newInstance(context,listener,jobCard,position,scale);
                break;
            case "LOC"://Location
                f = LocationFragment.newInstance(context,listener,jobCard,position,scale);
                break;
            case "BC"://Barcode
                f = ScanFragment.newInstance(context,listener,jobCard,position,scale);
                break;
            case "DATE":
                // DateFragment takes the procedure at this same position and casts it to its Date
                // model.
                f = DateFragment.newInstance(context,listener,jobCard, position,scale);
                break;
            case "TXT": //Text
                f = TextFragment.newInstance(context,listener,jobCard, position,scale);
                break;
            case "NUM":
                f = NumberFragment.newInstance(context, listener, jobCard,position ,scale);
                break;
            default:
                f = null;
        }
        return f;
    }
}
