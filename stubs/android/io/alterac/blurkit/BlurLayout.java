// Stand-in for BlurKit's BlurLayout (io.alterac.blurkit): the app uses it only as a layout that it
// shows, hides, fades and clicks; here a plain FrameLayout without the blur.
package io.alterac.blurkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurLayout extends FrameLayout {

    public BlurLayout(Context context) {
        super(context);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
