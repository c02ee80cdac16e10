// Stand-in for ly.img.android.sdk.models.state.layer.FocusLayerSettings (PhotoEditor SDK, not served by any registry).
// The settings of the focus layer, drawn over the picture.
package ly.img.android.sdk.models.state.layer;

import android.content.Context;

import ly.img.android.sdk.layer.base.UILayer;
import ly.img.android.sdk.models.state.LayerListSettings;

public class FocusLayerSettings extends LayerListSettings.LayerSettings<UILayer> {

    @Override
    protected UILayer createLayer(Context context) {
        return new UILayer(context);
    }
}
