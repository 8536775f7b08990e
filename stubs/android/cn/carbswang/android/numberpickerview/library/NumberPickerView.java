// Stand-in for NumberPickerView (cn.carbswang.android.numberpickerview.library): a picker over a
// list of displayed values. Value v shows displayedValues[v - minValue]. It draws the picked value
// with its neighbours above and below in the hint style, without scrolling: a tap on the upper
// third picks the previous value, on the lower third the next one.
package cn.carbswang.android.numberpickerview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class NumberPickerView extends View {

    private static final int COLOR_CONTENT = 0xFF333333;
    private static final int COLOR_HINT = 0xFFAAAAAA;

    private final Paint mContentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String[] mDisplayedValues;
    private int mMinValue;
    private int mMaxValue;
    private int mValue;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContentPaint.setTextAlign(Paint.Align.CENTER);
        mContentPaint.setColor(COLOR_CONTENT);
        mContentPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        mHintPaint.setTextAlign(Paint.Align.CENTER);
        mHintPaint.setColor(COLOR_HINT);
        mHintPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        setClickable(true);
    }

    public void setDisplayedValues(String[] displayedValues, boolean needRefresh) {
        mDisplayedValues = displayedValues;
        if (needRefresh) {
            invalidate();
        }
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    /**
     * The value is kept within minValue..maxValue.
     */
    public void setValue(int value) {
        mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        invalidate();
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Shows a new list with values 0..length-1, keeping the picked value when it is still in range,
     * else picking the first.
     */
    public void refreshByNewDisplayedValues(String[] displayedValues) {
        mDisplayedValues = displayedValues;
        mMinValue = 0;
        mMaxValue = displayedValues != null ? Math.max(0, displayedValues.length - 1) : 0;
        if (mValue < mMinValue || mValue > mMaxValue) {
            mValue = mMinValue;
        }
        invalidate();
    }

    /**
     * Shows a new list with values 0..length-1 and picks the entry at pickedIndex.
     */
    public void setDisplayedValuesAndPickedIndex(String[] displayedValues, int pickedIndex, boolean needRefresh) {
        mDisplayedValues = displayedValues;
        mMinValue = 0;
        mMaxValue = displayedValues != null ? Math.max(0, displayedValues.length - 1) : 0;
        mValue = Math.max(mMinValue, Math.min(mMaxValue, pickedIndex));
        if (needRefresh) {
            invalidate();
        }
    }

    /**
     * The displayed text of the picked value, or null when there is none.
     */
    public String getContentByCurrValue() {
        return contentOf(mValue);
    }

    public void setContentTextTypeface(Typeface typeface) {
        mContentPaint.setTypeface(typeface);
        invalidate();
    }

    public void setHintTextTypeface(Typeface typeface) {
        mHintPaint.setTypeface(typeface);
        invalidate();
    }

    private String contentOf(int value) {
        int index = value - mMinValue;
        if (mDisplayedValues == null || value < mMinValue || value > mMaxValue || index >= mDisplayedValues.length) {
            return null;
        }
        return mDisplayedValues[index];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && event.getAction() == MotionEvent.ACTION_UP) {
            float third = getHeight() / 3f;
            if (event.getY() < third && mValue > mMinValue) {
                setValue(mValue - 1);
            } else if (event.getY() > 2 * third && mValue < mMaxValue) {
                setValue(mValue + 1);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (80 * density), widthMeasureSpec),
                resolveSize((int) (120 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float row = getHeight() / 3f;
        drawRow(canvas, contentOf(mValue - 1), centerX, row * 0.5f, mHintPaint);
        drawRow(canvas, contentOf(mValue), centerX, row * 1.5f, mContentPaint);
        drawRow(canvas, contentOf(mValue + 1), centerX, row * 2.5f, mHintPaint);
    }

    private void drawRow(Canvas canvas, String text, float centerX, float centerY, Paint paint) {
        if (text != null) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            canvas.drawText(text, centerX, centerY - (metrics.ascent + metrics.descent) / 2f, paint);
        }
    }
}
