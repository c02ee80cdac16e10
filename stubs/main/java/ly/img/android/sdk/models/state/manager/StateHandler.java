// Stand-in for ly.img.android.sdk.models.state.manager.StateHandler (PhotoEditor SDK, not served by any registry).
// Holds one instance of each state model of an editor, made on first request.
package ly.img.android.sdk.models.state.manager;

import java.util.HashMap;
import java.util.Map;

public class StateHandler {

    private final Map<Class<?>, Object> models = new HashMap<>();

    public synchronized <T> T getStateModel(Class<T> modelClass) {
        Object model = models.get(modelClass);
        if (model == null) {
            try {
                model = modelClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("State model " + modelClass.getName() + " cannot be made", e);
            }
            models.put(modelClass, model);
        }
        return modelClass.cast(model);
    }

    /** Settings are the state models that describe the edit; they live in the same store. */
    public <T> T getSettingsModel(Class<T> modelClass) {
        return getStateModel(modelClass);
    }
}
