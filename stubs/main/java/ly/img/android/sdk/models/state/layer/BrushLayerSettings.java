// Stand-in for ly.img.android.sdk.models.state.layer.BrushLayerSettings (PhotoEditor SDK, not served by any registry).
// The settings of the brush layer, drawn over the picture; it takes the touches while in edit mode. Edit mode is
// entered by the SDK's brush tool, which the first commit does not have, so here it is never entered.
package ly.img.android.sdk.models.state.layer;

import android.content.Context;

import ly.img.android.sdk.layer.base.UILayer;
import ly.img.android.sdk.models.state.LayerListSettings;

public class BrushLayerSettings extends LayerListSettings.LayerSettings<UILayer> {

    private volatile boolean inEditMode;

    public boolean isInEditMode() {
        return inEditMode;
    }

    @Override
    protected UILayer createLayer(Context context) {
        return new UILayer(context);
    }
}
