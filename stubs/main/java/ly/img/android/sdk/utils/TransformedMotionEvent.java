// Stand-in for ly.img.android.sdk.utils.TransformedMotionEvent (PhotoEditor SDK, not served by any registry).
// A touch event mapped into image coordinates, which also tells whether it ends a click or a double tap
// (a press and release within the tap timeout, two clicks within the double tap timeout).
package ly.img.android.sdk.utils;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import ly.img.android.sdk.models.chunk.Transformation;

public class TransformedMotionEvent {

    private static long lastClickTime = -1;

    private final MotionEvent event;
    private final boolean clicked;
    private final boolean doubleTapped;

    private TransformedMotionEvent(MotionEvent event) {
        this.event = event;
        clicked = event.getActionMasked() == MotionEvent.ACTION_UP
                && event.getEventTime() - event.getDownTime() <= ViewConfiguration.getTapTimeout();
        synchronized (TransformedMotionEvent.class) {
            doubleTapped = clicked && lastClickTime >= 0
                    && event.getEventTime() - lastClickTime <= ViewConfiguration.getDoubleTapTimeout();
            if (clicked) {
                lastClickTime = doubleTapped ? -1 : event.getEventTime();
            }
        }
    }

    public static TransformedMotionEvent obtain(MotionEvent event, Transformation transformation) {
        MotionEvent transformed = MotionEvent.obtain(event);
        transformed.transform(transformation);
        return new TransformedMotionEvent(transformed);
    }

    public boolean hasClicked() {
        return clicked;
    }

    public boolean hasDoubleTapped() {
        return doubleTapped;
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }

    public float getX() {
        return event.getX();
    }

    public float getY() {
        return event.getY();
    }

    public void recycle() {
        event.recycle();
    }
}
