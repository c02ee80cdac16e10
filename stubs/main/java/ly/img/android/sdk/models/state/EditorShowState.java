// Stand-in for ly.img.android.sdk.models.state.EditorShowState (PhotoEditor SDK, not served by any registry).
// What the editor shows: the image rectangle on the stage, its transformation, the UI overlay drawers
// and the frame rate of the UI.
package ly.img.android.sdk.models.state;

import android.graphics.Rect;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.views.UIOverlayDrawer;

public class EditorShowState {

    private final Rect imageRect = new Rect();
    private final Transformation transformation = new Transformation();
    private final List<UIOverlayDrawer> uiOverlayDrawers = new ArrayList<>();
    private long lastFrameTime = 0;

    public Transformation getTransformation() {
        return transformation;
    }

    public Rect getImageRect() {
        return imageRect;
    }

    /** The preview can be drawn once the image has a place on the stage. */
    public boolean isPreviewReady() {
        return !imageRect.isEmpty();
    }

    /** The image region as it shows under the transformation, written into region. */
    public MultiRect getVisibleImageRegion(Transformation transformation, MultiRect region) {
        region.set(imageRect);
        transformation.mapRect(region);
        return region;
    }

    /** A double tap on a layer brings the image back to its untransformed place. */
    public void notifyLayerDoubleTapped() {
        transformation.reset();
    }

    public List<UIOverlayDrawer> getUiOverlayDrawers() {
        return uiOverlayDrawers;
    }

    /** Read once per drawn UI frame: frames per second from the time since the previous frame. */
    public synchronized int getFps() {
        long now = SystemClock.uptimeMillis();
        long elapsed = now - lastFrameTime;
        lastFrameTime = now;
        return elapsed > 0 ? (int) (1000 / elapsed) : 0;
    }
}
