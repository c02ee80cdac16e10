// Stand-in for ly.img.android.sdk.views.abstracts.ImgLyUIFrameContainer (PhotoEditor SDK, not served by any registry).
// Base of the editor's container views: like ImgLyUIView (density, EditorShowState, the context's StateHandler),
// and tells the subclass when it joins and leaves the UI (attached to and detached from the window).
package ly.img.android.sdk.views.abstracts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.manager.StateHandler;

public abstract class ImgLyUIFrameContainer extends FrameLayout {

    protected final float uiDensity;
    protected final EditorShowState showState;
    private final StateHandler stateHandler;

    public ImgLyUIFrameContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        uiDensity = getResources().getDisplayMetrics().density;
        stateHandler = ImgLyUIView.stateHandlerOf(context);
        showState = stateHandler.getStateModel(EditorShowState.class);
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onAttachedToUI(stateHandler);
    }

    @Override
    protected void onDetachedFromWindow() {
        onDetachedFromUI(stateHandler);
        super.onDetachedFromWindow();
    }

    /** Called when the view joins the UI; subclasses connect to the state here. */
    protected void onAttachedToUI(StateHandler stateHandler) {
    }

    /** Called when the view leaves the UI; subclasses disconnect from the state here. */
    protected void onDetachedFromUI(StateHandler stateHandler) {
    }
}
