// Stand-in for ly.img.android.sdk.models.state.layer.PictureLayerSettings (PhotoEditor SDK, not served by any registry).
// The settings of the layer that shows the picture.
package ly.img.android.sdk.models.state.layer;

import android.content.Context;

import ly.img.android.sdk.layer.PictureGlLayer;
import ly.img.android.sdk.models.state.LayerListSettings;

public class PictureLayerSettings extends LayerListSettings.LayerSettings<PictureGlLayer> {

    @Override
    protected PictureGlLayer createLayer(Context context) {
        return new PictureGlLayer(context);
    }
}
