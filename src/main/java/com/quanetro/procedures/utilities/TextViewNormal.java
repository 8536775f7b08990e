/*
 * Supplies a text view built on AppCompat that applies a font named by a custom layout attribute,
 * choosing among seven asset files by matching string resources. Construction flows through one of
 * three constructors, each calling the superclass, storing the context and then calling init. Only
 * inflation with attributes triggers font loading; code-created instances stay on the default
 * typeface.
 */
package com.quanetro.procedures.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.quanetro.procedures.R;

public class TextViewNormal extends AppCompatTextView {

    /**
     * Must be set before init is called, since init reads the font name strings through it; if it
     * were still null the failure would be caught and no font applied.
     */
    Context mContext;

    public TextViewNormal(Context context){
        super(context);
        mContext = context;
        // Passing null signals that no layout attributes exist, so no font is loaded.
        init(null);
    }

    public TextViewNormal(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public TextViewNormal(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs);
    }


    private void init(AttributeSet attrs){
        if(attrs!=null) {
            // Looks up only the CustomTextView styleable attributes; the font entry is null when a
            // layout does not set it.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fontName = typedArray.getString(R.styleable.CustomTextView_myFont);
            if (fontName != null) {
                try {
                    // Each comparison fetches its string resource and the chain stops at the first
                    // match, so a value equal to none of them keeps the current typeface.
                    if (fontName.contentEquals(mContext.getString(R.string.GothamBold))) {
                        // A new Typeface is created from the fonts asset folder for every instance
                        // that matches; nothing caches it across views.
                        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Bold.ttf");
                        setTypeface(myTypeface);
                    } else if (fontName.contentEquals(mContext.getString(R.string.GothamBook))) {
                        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Book.ttf");
                        setTypeface(myTypeface);
                    } else if (fontName.contentEquals(mContext.getString(R.string.GothamBookIta))) {
                        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-BookIta.ttf");
                        setTypeface(myTypeface);
                    } else if (fontName.contentEquals(mContext.getString(R.string.GothamMedium))) {
                        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Medium.ttf");
                        setTypeface(myTypeface);
                    } else if (fontName.contentEquals(mContext.getString(R.string.GothamMediumIta))) {
                        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-MedIta.ttf");
                        setTypeface(myTypeface);
                    } else if (fontName.contentEquals(mContext.getString(R.string.GothamLight))) {
                        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Light.ttf");
                        setTypeface(myTypeface);
                    } else if (fontName.contentEquals(mContext.getString(R.string.GothamLightIta))) {
                        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-LightIta.ttf");
                        setTypeface(myTypeface);
                    }
                } catch (Exception e) {
                    // Catches failures such as a missing font file, printing the trace and keeping
                    // the view with its earlier typeface instead of failing inflation.
                    e.printStackTrace();
                }
            }
            // The TypedArray goes back to the framework here whether or not a font applied, and
            // must not be used afterward.
            typedArray.recycle();
        }
    }
}
