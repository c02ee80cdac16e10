// Stand-in for ly.img.android.sdk.layer.base.LayerI (PhotoEditor SDK, not served by any registry).
// A layer of the editor: placed by LayerView over the image, takes touches, and renders through an operator
// that LayerView runs with SyncedOperators.
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.concurrent.Callable;

import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;

public interface LayerI {
    void setLayerContainerCallback(LayerView layerView);

    void setImageRect(Rect imageRect);

    void setTransformation(Transformation transformation);

    View getView(Context context);

    boolean doRespondOnClick(TransformedMotionEvent event);

    void onMotionEvent(TransformedMotionEvent event);

    boolean releaseOperatorDirtyFlag();

    Callable<?> generateOperator(StateHandler stateHandler);

    void onOperatorResult(Object result);
}
