/*
 * Hardware-layered view that, on each draw, prints the show state's frame rate near its top-left
 * corner and then lets every registered UI overlay drawer paint on top of it.
 */
package ly.img.android.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.view.View;

import ly.img.android.sdk.views.abstracts.ImgLyUIView;

/**
 * Hardware layered view that draws the fps counter and the UI overlay drawers.
 */
public class UIOverlay extends ImgLyUIView {

    private Paint fpsPaint;

    public UIOverlay(Context context) {
        this(context, null, 0);
    }

    public UIOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UIOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Backs the view with a hardware layer, so its drawing is cached separately from the
        // layers beneath.
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        fpsPaint = new Paint();
        fpsPaint.setColor(Color.RED);
        fpsPaint.setTextSize(12 * uiDensity);
    }

    @Override
    @MainThread
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size and position scale with uiDensity and are reapplied on every draw; a density of 2
        // gives 24 px text at (40,40).
        fpsPaint.setTextSize(12 * uiDensity);
        canvas.drawText(showState.getFps() + "fps", 20 * uiDensity, 20 * uiDensity, fpsPaint);
        for (UIOverlayDrawer interfaceDrawer : showState.getUiOverlayDrawers()) {
            interfaceDrawer.onDrawUI(canvas);
        }
    }
}
