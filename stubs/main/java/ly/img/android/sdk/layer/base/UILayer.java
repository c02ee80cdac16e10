// Stand-in for the view layers of the PhotoEditor SDK (ly.img.android.sdk.layer.*) (PhotoEditor SDK, not served by any registry).
// The first commit does not name it: it is the LayerI that the layer settings without a named layer class make,
// and the base of PictureGlLayer and TransformUILayer. A view over the image rectangle: a click on the image
// selects it, a change of image rectangle or transformation marks its operator dirty, and its operator renders
// the layer offscreen.
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.util.concurrent.Callable;

import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;

public class UILayer extends View implements LayerI {

    private final Rect imageRect = new Rect();
    private LayerView layerView;
    private volatile boolean operatorDirty = true;

    public UILayer(Context context) {
        super(context);
    }

    @Override
    public void setLayerContainerCallback(LayerView layerView) {
        this.layerView = layerView;
    }

    @Override
    public void setImageRect(Rect imageRect) {
        this.imageRect.set(imageRect);
        markOperatorDirty();
    }

    @Override
    public void setTransformation(Transformation transformation) {
        markOperatorDirty();
    }

    @Override
    public View getView(Context context) {
        return this;
    }

    @Override
    public boolean doRespondOnClick(TransformedMotionEvent event) {
        return imageRect.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public void onMotionEvent(TransformedMotionEvent event) {
        invalidate();
    }

    @Override
    public boolean releaseOperatorDirtyFlag() {
        boolean dirty = operatorDirty;
        operatorDirty = false;
        return dirty;
    }

    @Override
    public Callable<?> generateOperator(StateHandler stateHandler) {
        return new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                return renderOffscreen();
            }
        };
    }

    @Override
    public void onOperatorResult(Object result) {
        postInvalidate();
    }

    /** The layer drawn into a bitmap of the image rectangle's size. */
    public Bitmap renderOffscreen() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, imageRect.width()), Math.max(1, imageRect.height()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-imageRect.left, -imageRect.top);
        draw(canvas);
        return bitmap;
    }

    private void markOperatorDirty() {
        operatorDirty = true;
        if (layerView != null) {
            layerView.triggerOperatorsIfNeeded();
        }
    }
}
