// Stand-in for ly.img.android.sdk.models.state.OverlaySettings (PhotoEditor SDK, not served by any registry).
// The settings of the overlay layer, drawn over the picture.
package ly.img.android.sdk.models.state;

import android.content.Context;

import ly.img.android.sdk.layer.base.UILayer;

public class OverlaySettings extends LayerListSettings.LayerSettings<UILayer> {

    @Override
    protected UILayer createLayer(Context context) {
        return new UILayer(context);
    }
}
