/*
 * Plays an animated GIF from the android:src attribute. init decodes it into a Movie, and each
 * onDraw draws one frame, picked by the time since the first draw. When decoding fails or gives no
 * size, init keeps the resource as a Drawable, and onDraw stretches that over the view. Each
 * animated frame calls invalidate while the view is visible, which keeps the loop running.
 */
package com.quanetro.procedures.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * A view that plays the GIF given by its android:src resource, looping. A resource that is not a
 * GIF is drawn still.
 */
public class GifMovieView extends View {

    /**
     * Namespace of the framework attributes, used to read android:src from the layout attributes.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private Movie mMovie;
    private Drawable mStill;
    private long mMovieStart;

    /**
     * Without attributes init never runs, so a view made this way draws nothing.
     */
    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // 0 is the default returned when the layout sets no src, and then nothing is loaded.
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (resId == 0) {
            return;
        }
        try {
            InputStream stream = getResources().openRawResource(resId);
            mMovie = Movie.decodeStream(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed decode leaves mMovie null, and a non-GIF can decode to a zero-width Movie; both
        // fall back to the still drawable.
        if (mMovie == null || mMovie.width() <= 0) {
            mMovie = null;
            mStill = getContext().getDrawable(resId);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMovie != null) {
            long now = SystemClock.uptimeMillis();
            // 0 means "not started", so the first draw sets the start time.
            if (mMovieStart == 0) {
                mMovieStart = now;
            }
            // A duration of 0 would make the modulo divide by zero, so 1000 ms is used instead.
            // With a duration of 500 and 1200 ms elapsed, setTime gets 200.
            int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
            mMovie.setTime((int) ((now - mMovieStart) % duration));
            canvas.save();
            // Stretches the movie to the view on each axis: a 100 by 50 GIF in a 300 by 300 view
            // is scaled by 3 and 6.
            canvas.scale((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
            mMovie.draw(canvas, 0, 0);
            canvas.restore();
            // The next frame is requested only while the view is visible, so the redraw loop stops
            // when it is hidden.
            if (getVisibility() == VISIBLE) {
                invalidate();
            }
        } else if (mStill != null) {
            mStill.setBounds(0, 0, getWidth(), getHeight());
            mStill.draw(canvas);
        }
    }
}
