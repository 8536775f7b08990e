/*
 * An AutofitTextView that sets its typeface from the custom fonts attribute. It uses the same
 * CustomTextView styleable, the same three string resources and the same assets/fonts files as
 * EditTextNormal. Each constructor stores the context and then calls init. Views created without
 * attributes keep their default typeface.
 */
package com.quanetro.serialtool.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.quanetro.serialtool.R;

import me.grantland.widget.AutofitTextView;

public class TextViewNormal extends AutofitTextView{

    Context mContext;

    public TextViewNormal(Context context){
        super(context);
        mContext = context;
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

    /**
     * The typeface changes only when the fonts value exactly matches one of the three string
     * resources. An unmatched value or a missing asset leaves the current font in place, and any
     * exception is printed rather than thrown.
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
            // Runs whether or not font loading failed, because the catch above takes every
            // Exception, so the TypedArray is always released once it has been read.
            a.recycle();
        }

    }

}
