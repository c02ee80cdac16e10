// Stand-in for ly.img.android.sdk.layer.PictureGlLayer (PhotoEditor SDK, not served by any registry).
// The layer that shows the picture. There is no GL here: work for its GL context runs right away on the caller's
// thread, and offscreen rendering draws the layer into a bitmap (UILayer).
package ly.img.android.sdk.layer;

import android.content.Context;

import ly.img.android.sdk.layer.base.UILayer;

public class PictureGlLayer extends UILayer {

    public PictureGlLayer(Context context) {
        super(context);
    }

    public void runWithGlContext(Runnable runnable) {
        runnable.run();
    }
}
