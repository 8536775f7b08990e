/*
 * An EditText that sets its typeface from the custom fonts attribute in layout XML. Every
 * constructor stores the context and then calls init. init reads the CustomTextView styleable and
 * compares the attribute with three string resources. On a match it loads the corresponding Gotham
 * Rounded file from assets/fonts. A view built in code with no attributes keeps the default
 * typeface.
 */
package com.quanetro.serialtool.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.quanetro.serialtool.R;

public class EditTextNormal extends EditText{

    Context mContext;

    public EditTextNormal(Context context){
        super(context);
        mContext = context;
        init(null);
    }
    public EditTextNormal(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        init(attrs);
    }
    public EditTextNormal(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(attrs);
    }

    public EditTextNormal(Context context, AttributeSet attrs, int defStyleAttr, int defStyleres){
        super(context, attrs, defStyleAttr, defStyleres);
        mContext = context;
        init(attrs);
    }

    /**
     * Only an exact match with one of the three string resources changes the typeface. Any other
     * value leaves the font as it was. A failure to load the asset is caught and printed, so
     * inflation still succeeds.
     */
    private void init(AttributeSet attrs){
        if(   attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fonts = a.getString(R.styleable.CustomTextView_fonts);
            if(fonts != null) {
                try {
                    if (fonts.contentEquals(mContext.getString(R.string.GothamBold)))
                        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Bold.ttf"));
                    else if (fonts.contentEquals(mContext.getString(R.string.GothamMedium)))
                        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Medium.ttf"));
                    else if (fonts.contentEquals(mContext.getString(R.string.GothamRegular)))
                        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Light.ttf"));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Recycling happens after the try, and every Exception is caught above, so the
            // TypedArray is released even when font loading fails.
            a.recycle();
        }
    }

}
