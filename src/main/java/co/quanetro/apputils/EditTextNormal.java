/*
 * EditText that takes its typeface from a font file chosen by the custom myFont XML attribute. The
 * attribute value is compared in turn with several string resources, and the first match loads the
 * matching file from the fonts/ folder in the app assets. With no attributes, no myFont value, or
 * a name that matches none of them, the default typeface stays.
 */
package co.quanetro.apputils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextNormal extends AppCompatEditText {
    /**
     * Used only to read the string resources that font names are compared against.
     */
    Context mContext;

    /**
     * An instance built in code has no attributes, so it keeps the default typeface.
     */
    public EditTextNormal(Context context) {
        super(context);
        this.mContext = context;
        init(null);
    }

    public EditTextNormal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        init(attrs);
    }

    public EditTextNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // The TypedArray is recycled further down whether or not a font name was set.
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomTextView);
            String fontName = ta.getString(R.styleable.CustomTextView_myFont);
            if (fontName != null) {
                try {
                    // contentEquals compares the attribute text with each resource string in
                    // order; the first match wins and later branches are skipped.
                    if (fontName.contentEquals(this.mContext.getString(R.string.GothamBold))) {
                        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Bold.ttf");
                        setTypeface(myTypeface);
                    } else if (fontName.contentEquals(this.mContext.getString(R.string.GothamBook))) {
                        Typeface myTypeface2 = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Book.ttf");
                        setTypeface(myTypeface2);
                    } else if (fontName.contentEquals(this.mContext.getString(R.string.GothamBookIta))) {
                        Typeface myTypeface3 = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-BookIta.ttf");
                        setTypeface(myTypeface3);
                    } else if (fontName.contentEquals(this.mContext.getString(R.string.GothamMedium))) {
                        Typeface myTypeface4 = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Medium.ttf");
                        setTypeface(myTypeface4);
                    } else if (fontName.contentEquals(this.mContext.getString(R.string.GothamMediumIta))) {
                        Typeface myTypeface5 = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-MedIta.ttf");
                        setTypeface(myTypeface5);
                    } else if (fontName.contentEquals(this.mContext.getString(R.string.GothamLight))) {
                        Typeface myTypeface6 = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-Light.ttf");
                        setTypeface(myTypeface6);
                    } else if (fontName.contentEquals(this.mContext.getString(R.string.GothamLightIta))) {
                        Typeface myTypeface7 = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + "GothamRnd-LightIta.ttf");
                        setTypeface(myTypeface7);
                    }
                } catch (Exception e) {
                    // Reached when, for example, the chosen font file cannot be loaded from
                    // assets; the view keeps its default typeface.
                    e.printStackTrace();
                }
            }
            ta.recycle();
        }
    }
}
