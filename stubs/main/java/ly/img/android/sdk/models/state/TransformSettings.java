// Stand-in for ly.img.android.sdk.models.state.TransformSettings (PhotoEditor SDK, not served by any registry).
// The settings of the crop and transform layer.
package ly.img.android.sdk.models.state;

import android.content.Context;

import ly.img.android.sdk.layer.TransformUILayer;

public class TransformSettings extends LayerListSettings.LayerSettings<TransformUILayer> {

    @Override
    protected TransformUILayer createLayer(Context context) {
        return new TransformUILayer(context);
    }
}
