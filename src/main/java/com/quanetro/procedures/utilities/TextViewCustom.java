/*
 * Provides an AppCompat text view whose typeface can be chosen in layout XML through a custom font
 * attribute, resolved against string resources and loaded from the assets folder. All three
 * constructors call the superclass first, save the context, and only then call init, so the font
 * lookup sees a usable context. The choice is applied once; later text changes keep whatever
 * typeface init set.
 */
package com.quanetro.procedures.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.quanetro.procedures.R;

public class TextViewCustom extends AppCompatTextView {

    /**
     * Used by init for the string resource lookups, which is why every constructor assigns it
     * before calling init.
     */
    Context mContext;

    public TextViewCustom(Context context){
        super(context);
        mContext = context;
        // No attributes exist for a view created in code, so init receives null and the view keeps
        // its default typeface.
        init(null);
    }

    public TextViewCustom(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public TextViewCustom(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        mContext = context;
        init(attrs);
    }


    private void init(AttributeSet attrs){
        if(attrs!=null) {
            // Only attributes in the CustomTextView styleable are read; an absent font attribute
            // yields null here.
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fontName = typedArray.getString(R.styleable.CustomTextView_myFont);
            if (fontName != null) {
                try {
                    // The branches are tried one after another and stop at the first equal name;
                    // an unknown name falls through with no typeface change and no error.
                    if (fontName.contentEquals(mContext.getString(R.string.GothamBold))) {
                        // The asset path is the fonts folder plus a fixed file name, and a new
                        // Typeface is built per view rather than reused.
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
                    // Any exception from the resource lookup or asset loading is swallowed after
                    // printing, leaving the view usable with its prior font.
                    e.printStackTrace();
                }
            }
            // Recycled on every path that reaches here, matched font or not, so no reads of the
            // array may follow.
            typedArray.recycle();
        }
    }
}
