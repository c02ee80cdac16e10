// Stand-in for ly.img.android.sdk.models.state.layer.FrameLayerSettings (PhotoEditor SDK, not served by any registry).
// The settings of the frame layer, drawn over the picture.
package ly.img.android.sdk.models.state.layer;

import android.content.Context;

import ly.img.android.sdk.layer.base.UILayer;
import ly.img.android.sdk.models.state.LayerListSettings;

public class FrameLayerSettings extends LayerListSettings.LayerSettings<UILayer> {

    @Override
    protected UILayer createLayer(Context context) {
        return new UILayer(context);
    }
}
