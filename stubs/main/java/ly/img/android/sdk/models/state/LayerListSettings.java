// Stand-in for ly.img.android.sdk.models.state.LayerListSettings (PhotoEditor SDK, not served by any registry).
// The ordered list of the editor's layers (list order is the z order) and the selected layer.
package ly.img.android.sdk.models.state;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.sdk.layer.base.LayerI;

public class LayerListSettings {

    private final List<LayerSettings> layerSettingsList = new ArrayList<>();
    private List<LayerSettings> initState = new ArrayList<>();
    private LayerSettings<?> selected;

    public synchronized void addLayer(int index, LayerSettings<?> layerSettings) {
        layerSettingsList.add(index, layerSettings);
    }

    public synchronized void removeLayer(LayerSettings<?> layerSettings) {
        layerSettingsList.remove(layerSettings);
        if (selected == layerSettings) {
            selected = null;
        }
    }

    /** Keeps the current layers as the state the edit starts from. */
    public synchronized void saveInitState() {
        initState = new ArrayList<>(layerSettingsList);
    }

    public List<LayerSettings> getLayerSettingsList() {
        return layerSettingsList;
    }

    public synchronized int getZIndexOf(LayerSettings<?> layerSettings) {
        return layerSettingsList.indexOf(layerSettings);
    }

    public LayerSettings getSelected() {
        return selected;
    }

    public void setSelected(LayerSettings<?> layerSettings) {
        selected = layerSettings;
    }

    /** The settings of one layer; the layer itself is made once, when it is first needed. */
    public abstract static class LayerSettings<L extends LayerI> {
        private L layer;

        protected abstract L createLayer(Context context);

        public synchronized L getOrCreateLayer(Context context) {
            if (layer == null) {
                layer = createLayer(context);
            }
            return layer;
        }

        public L getLayer() {
            return layer;
        }
    }
}
