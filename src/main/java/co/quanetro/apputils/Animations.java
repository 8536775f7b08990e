/*
 * Builds horizontal slide animations for moving between pages. Each public method pairs a start
 * and an end X offset and hands them to slide. slide measures both offsets as fractions of the
 * parent's width and keeps the vertical position at 0. Forward navigation pairs inFromRight with
 * outToLeft, and backward navigation pairs inFromLeft with outToRight.
 */
package co.quanetro.apputils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for ViewFlipper pages: a page enters from one side while the other leaves
 * to the opposite side.
 */
public class Animations {
    /**
     * Milliseconds.
     */
    private static final int DURATION = 350;

    public static Animation inFromRightAnimation() {
        return slide(1.0f, 0.0f);
    }

    public static Animation outToLeftAnimation() {
        return slide(0.0f, -1.0f);
    }

    public static Animation inFromLeftAnimation() {
        return slide(-1.0f, 0.0f);
    }

    public static Animation outToRightAnimation() {
        return slide(0.0f, 1.0f);
    }

    /**
     * The offsets are fractions of the parent width: 1.0 is one full width to the right and -1.0
     * is one full width to the left. The accelerate interpolator starts the motion slowly and ends
     * it fast.
     */
    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }
}
