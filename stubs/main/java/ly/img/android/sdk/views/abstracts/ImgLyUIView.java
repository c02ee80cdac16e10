// Stand-in for ly.img.android.sdk.views.abstracts.ImgLyUIView (PhotoEditor SDK, not served by any registry).
// Base of the editor's UI views: the display density and the EditorShowState of the editor the view belongs to.
// All views made with the same context share one StateHandler.
package ly.img.android.sdk.views.abstracts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;

public abstract class ImgLyUIView extends View {

    private static final Map<Context, StateHandler> stateHandlers = new WeakHashMap<>();

    protected final float uiDensity;
    protected final EditorShowState showState;

    public ImgLyUIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        uiDensity = getResources().getDisplayMetrics().density;
        showState = stateHandlerOf(context).getStateModel(EditorShowState.class);
    }

    static synchronized StateHandler stateHandlerOf(Context context) {
        StateHandler stateHandler = stateHandlers.get(context);
        if (stateHandler == null) {
            stateHandler = new StateHandler();
            stateHandlers.put(context, stateHandler);
        }
        return stateHandler;
    }
}
