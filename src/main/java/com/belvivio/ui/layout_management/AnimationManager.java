package com.belvivio.ui.layout_management;

import android.content.Context;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Animations of the field validation messages: they fade in when a field is wrong, shake to catch the eye,
 * and fade out once the field is right.
 */
public class AnimationManager {

    private static final long FADE_DURATION = 200;
    private static final long SHAKE_DURATION = 400;
    private static final int SHAKE_CYCLES = 4;
    private static final float SHAKE_DISTANCE_DP = 8;

    /**
     * Fades the view out and removes it from the layout; a view already gone stays as it is.
     */
    public static void animateViewAway(final View view) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        view.animate().cancel();
        view.animate()
                .alpha(0f)
                .setDuration(FADE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Brings the view back into the layout and fades it in.
     */
    public static void animateViewBack(View view) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate()
                .alpha(1f)
                .setDuration(FADE_DURATION)
                .start();
    }

    /**
     * Shakes the view from side to side.
     */
    public static void shakeView(Context context, View view) {
        float distance = SHAKE_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        TranslateAnimation shake = new TranslateAnimation(0, distance, 0, 0);
        shake.setDuration(SHAKE_DURATION);
        shake.setInterpolator(new CycleInterpolator(SHAKE_CYCLES));
        view.startAnimation(shake);
    }
}
