package ly.img.android.sdk.views;

import android.graphics.Canvas;

/**
 * A UiOverlayDrawer draws on the 2D canvas of the current UI.
 */
public interface UIOverlayDrawer {

    /**
     * Draw directly into the current canvas
     *
     * @param canvas Current ui drawing 2d canvas
     */
    public void onDrawUI(Canvas canvas);
}
