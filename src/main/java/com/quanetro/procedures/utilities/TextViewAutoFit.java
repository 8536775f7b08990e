/*
 * Builds an auto-fitting text view that, when inflated from layout XML, reads a custom font
 * attribute and swaps in the matching typeface from the app's assets. Each constructor runs the
 * superclass setup, stores the context, then calls init, which does all the font work once at
 * construction. Views created in code get no attribute set and keep the default typeface.
 */
package com.quanetro.procedures.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.quanetro.procedures.R;

import me.grantland.widget.AutofitTextView;

public class TextViewAutoFit extends AutofitTextView {

    /**
     * Held so init can look up the font name strings; it must be assigned before init runs,
     * otherwise the lookup throws inside the try block and no font is applied.
     */
    Context mContext;

    public TextViewAutoFit(Context context){
        super(context);
        mContext = context;
        // Views built in code have no attribute set, so null is passed and init skips font loading
        // entirely.
        init(null);
    }

    public TextViewAutoFit(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public TextViewAutoFit(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs);
    }


    private void init(AttributeSet attrs){
        if(attrs!=null) {
            // Reads only the attributes declared in the CustomTextView styleable; when the font
            // attribute is unset, getString returns null and the font branch is skipped.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fontName = typedArray.getString(R.styleable.CustomTextView_myFont);
            if (fontName != null) {
                try {
                    // Names are compared against string resources, checked in order; the first
                    // match wins, and a name matching none of the seven leaves the typeface as the
                    // superclass set it.
                    if (fontName.contentEquals(mContext.getString(R.string.GothamBold))) {
                        // Every matching branch creates a fresh Typeface from the fonts folder
                        // under assets, so each new view loads the file again instead of sharing a
                        // cached one.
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
                    // A missing asset file or a failed lookup ends up here, so construction still
                    // succeeds with the earlier typeface and only a stack trace is printed.
                    e.printStackTrace();
                }
            }
            // Returns the TypedArray to the framework whether or not a font matched; it must not
            // be read after this call.
            typedArray.recycle();
        }
    }
}
