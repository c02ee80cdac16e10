// Stand-in for ly.img.android.sdk.layer.TransformUILayer (PhotoEditor SDK, not served by any registry).
// The crop and transform layer; it takes the touches of more than one finger while the brush is in edit mode.
// Its behaviour is that of the view layer it stands on (UILayer).
package ly.img.android.sdk.layer;

import android.content.Context;

import ly.img.android.sdk.layer.base.UILayer;

public class TransformUILayer extends UILayer {

    public TransformUILayer(Context context) {
        super(context);
    }
}
