/*
 * Hosts the editor's layers as child views, keeps them in step with the LayerListSettings state
 * model, and drives each layer's render operator. onAttachedToUI registers six layer settings.
 * refreshList then adds and removes child views to match the settings list, rebuilds drawOrder for
 * getChildDrawingOrder, and refreshes the cached layers list. Touch events are mapped through the
 * inverted transformation and routed to the brush, crop, clicked or selected layer.
 * triggerOperatorsIfNeeded posts triggerOperators to the main thread, which renders dirty layers
 * through SyncedOperators; onOperatorSyncedResult hands results back and re-triggers if more
 * requests arrived meanwhile.
 */
package ly.img.android.sdk.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ly.img.android.sdk.layer.PictureGlLayer;
import ly.img.android.sdk.layer.TransformUILayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.OverlaySettings;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.layer.FocusLayerSettings;
import ly.img.android.sdk.models.state.layer.FrameLayerSettings;
import ly.img.android.sdk.models.state.layer.PictureLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.SyncedOperators;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.Trace;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.abstracts.ImgLyUIFrameContainer;

public class LayerView extends ImgLyUIFrameContainer implements SyncedOperators.Callback {


    /* Synchronize Offscreen rendering and UI canvas stuff */
    private volatile boolean waitForUISnapshot = false;
    private volatile boolean waitForGlSnapshot = false;
    /**
     * Next operator id to hand out; it only counts up, so an id is never reused, even after its
     * layer is removed.
     */
    private int operatorIdCounter = 0;
    /**
     * Set when a trigger request arrives while a render is still pending, so
     * onOperatorSyncedResult knows to run another pass.
     */
    private volatile boolean hasDirtyDraw = false;
    /**
     * True from the moment triggerOperators is posted until its results arrive, or until it finds
     * nothing dirty.
     */
    private volatile boolean operatorTriggered = false;


    /* Layersettings for Our current layers */
    private LayerListSettings settings;
    private EditorShowState editorShowState;
    /**
     * These three settings are created and owned by this view; the others come from the state
     * handler in onAttachedToUI.
     */
    private FrameLayerSettings frameLayerSettings = new FrameLayerSettings();
    private FocusLayerSettings focusLayerSettings = new FocusLayerSettings();
    private PictureLayerSettings pictureLayerSettings = new PictureLayerSettings();
    private BrushLayerSettings brushLayerSettings;
    private TransformSettings cropLayerSettings;
    private OverlaySettings overlaySettings;

    /* Image rect and transformation */
    private Rect imageRect = new Rect();
    private Transformation transformation = new Transformation();

    /* Layer info */
    private ArrayList<LayerI> layers = new ArrayList<>(5);
    private FrameLayout.LayoutParams layerLayoutParams;
    /**
     * Maps drawing position to child index; refreshList fills it through calculateDrawOrder.
     */
    private int[] drawOrder = new int[0];
    /**
     * Scratch list reused by every triggerOperators call; it is cleared at the start of each call.
     */
    private ArrayList<Integer> dirtyOperators = new ArrayList<>();

    /**
     * Posted by triggerOperatorsIfNeeded, so layer scanning and operator creation run on the main
     * thread whatever thread asked.
     */
    private final Runnable triggerOperators = new Runnable() {
        @Override
        @MainThread
        public void run() {
            triggerOperators();
        }
    };

    private Rect stage = new Rect();
    private Paint fpsPaint;
    private Bitmap testSnapshot = null;
    private SyncedOperators syncedOperators = new SyncedOperators();
    /**
     * Maps operator id to layer; reverse lookups use indexOfValue, so each layer has at most one
     * id.
     */
    private SparseArray<LayerI> idLayerMap = new SparseArray<>();

    public LayerView(Context context) {
        this(context, null);
    }

    public LayerView(Context context, AttributeSet attrs) {this(context, attrs, 0);}

    public LayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setChildrenDrawingOrderEnabled(true);

        // Placeholder at child index 0, so real layer views start at index 1; draw slots with no
        // layer fall back to index 0, which is this stub.
        super.addView(new ViewStub(getContext()), 0);

        fpsPaint = new Paint();
        fpsPaint.setColor(Color.RED);
        fpsPaint.setTextSize(12 * uiDensity);

    }

    @Override
    protected void onAttachedToUI(StateHandler stateHandler) {
        super.onAttachedToUI(stateHandler);
        // connect layer list with state.
        settings = stateHandler.getStateModel(LayerListSettings.class);
        editorShowState = stateHandler.getStateModel(EditorShowState.class);
        brushLayerSettings = stateHandler.getStateModel(BrushLayerSettings.class);
        cropLayerSettings = stateHandler.getSettingsModel(TransformSettings.class);
        overlaySettings = stateHandler.getSettingsModel(OverlaySettings.class);

        layerLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layerLayoutParams.setMargins(0, 0, 0, 0);

        // Z indices put the picture at the bottom and the crop layer on top; saveInitState runs
        // after all six are added, so the saved initial state includes them.
        settings.addLayer(0, pictureLayerSettings);
        settings.addLayer(1, focusLayerSettings);
        settings.addLayer(2, overlaySettings);
        settings.addLayer(3, frameLayerSettings);
        settings.addLayer(4, brushLayerSettings);
        settings.addLayer(5, cropLayerSettings);
        settings.saveInitState();

        // Replaces the default Transformation with the show state's, which addLayer and touch
        // mapping then use.
        transformation = editorShowState.getTransformation();
    }

    @Override
    protected void onDetachedFromUI(StateHandler stateHandler) {
        super.onDetachedFromUI(stateHandler);

        // Removes the same six settings that onAttachedToUI added.
        settings.removeLayer(pictureLayerSettings);
        settings.removeLayer(focusLayerSettings);
        settings.removeLayer(frameLayerSettings);
        settings.removeLayer(brushLayerSettings);
        settings.removeLayer(cropLayerSettings);
        settings.removeLayer(overlaySettings);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @MainThread
    public void onTransformationChanged() {
        // update the transformation matrix.
        transformation = editorShowState.getTransformation();

        // update transformation for the child at index 1.
        LayerI childLayer = (LayerI) getChildAt(1);
        if (childLayer != null) {
            childLayer.setTransformation(transformation);
        }

        // We need to update the transformation of all layers, not all views are layer
        for (LayerI layer : getLayers()) {
            layer.setTransformation(transformation);
        }
    }


    /**
     * Returns the live cache that refreshLayerList rebuilds, not a copy.
     */
    public ArrayList<LayerI> getLayers() {
        return layers;
    }

    @VisibleForTesting @WorkerThread
    public Bitmap createPreviewScreenshot() {
        // Must run off the main thread: the last wait spins until a main-thread runnable finishes,
        // and that runnable could not run while the main thread spins.
        Trace.out("Test", "createPreviewScreenshot wait");
        // Wait for complete image loading
        while (!showState.isPreviewReady()) ;


        Trace.out("Test", "createPreviewScreenshot start pull");
        // Render gl layers
        final PictureGlLayer glGround = pictureLayerSettings.getLayer();
        // Renders the GL picture layer offscreen inside its GL context, then spins until that
        // runnable stores the bitmap.
        waitForGlSnapshot = true;
        glGround.runWithGlContext(new Runnable() {
            @Override
            public void run() {
                testSnapshot = glGround.renderOffscreen();
                waitForGlSnapshot = false;
            }
        });
        // End Render gl layers
        while (waitForGlSnapshot) ;

        Trace.out("Test", "createPreviewScreenshot render ui layer");

        waitForUISnapshot = true;
        // Render ui layer. Must run on ui thread, and we can not use the same canvas
        // for rendering on two bitmaps
        ThreadUtils.postToMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                Bitmap newBitmap = Bitmap.createBitmap(testSnapshot.getWidth(), testSnapshot.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(newBitmap);
                canvas.drawBitmap(testSnapshot, 0, 0, null); // copy old bitmap into the new one;

                // Both the saveLayer and the translate are undone by the restore below, so the
                // canvas is back to its starting state when drawing ends.
                canvas.saveLayer(0, 0, testSnapshot.getWidth(), testSnapshot.getHeight(), null, Canvas.ALL_SAVE_FLAG);
                Rect visibleArea = showState.getVisibleImageRegion(transformation, new MultiRect()).getRounded();
                // The GL snapshot covers only the visible image region. With a region whose left
                // is 100 and top is 50, a UI point drawn at (100,50) lands at pixel (0,0).
                canvas.translate(-visibleArea.left, -visibleArea.top); // Move canvas to the visible image region

                // draw all uiLayers
                for (int i = 1; i < getChildCount(); i++) {
                    View view = getChildAt(i);
                    view.draw(canvas);
                }

                canvas.restore();
                testSnapshot = newBitmap;
                waitForUISnapshot = false;
            }
        });
        // End Render ui layer

        Trace.out("Test", "createPreviewScreenshot wait for ui layer");
        while (waitForUISnapshot) ;

        Trace.out("Test", "createPreviewScreenshot created");
        // Clears the field before returning, so the bitmap is not kept alive by this view.
        Bitmap b = testSnapshot;
        testSnapshot = null;
        return b;
    }

    @MainThread
    protected void setImageRect(EditorShowState editorShowState) {
        imageRect = editorShowState.getImageRect();
        for (LayerI layer : getLayers()) {
            layer.setImageRect(imageRect);
        }
    }

    @MainThread
    protected void refreshList() {
        List<LayerListSettings.LayerSettings> layerSettingsList = settings.getLayerSettingsList();
        ArrayList<LayerI> layerList = getLayers();
        HashMap<LayerI, LayerListSettings.LayerSettings> layerSettingsHashMap = new HashMap<>();
        for (LayerListSettings.LayerSettings layerSettings : layerSettingsList) {
            LayerI layer = layerSettings.getOrCreateLayer(getContext());

            layerSettingsHashMap.put(layer, layerSettings);
            if (!layerList.contains(layer)) {
                addLayer(layer);
            }
        }
        // removeLayer uses the immediate super.removeView and does not touch the layers cache, so
        // this loop can keep iterating that cache safely.
        for (LayerI layer : layerList) {
            if (!layerSettingsHashMap.containsKey(layer)) {
                removeLayer(layer);
            }
        }

        calculateDrawOrder();
        refreshLayerList();
        invalidate();
    }

    protected void addLayer(LayerI layer) {
        // Wires the callback, image rect and transformation before the view is attached, so the
        // layer has them by its first draw. A layer with a null view is configured but never
        // becomes a child.
        if (layer != null) {
            layer.setLayerContainerCallback(this);
            layer.setImageRect(imageRect);
            layer.setTransformation(transformation);
            View view = layer.getView(getContext());

            if (view != null) {
                super.addView(view, layerLayoutParams);
            }
        }
    }

    protected void removeLayer(LayerI layer) {
        if (layer != null) {
            // Calls super.removeView, not the animated override below, so the view is detached at
            // once. Its operator id mapping is then dropped, and a later re-add gets a new id.
            super.removeView(layer.getView(getContext()));
            int layerId = idLayerMap.indexOfValue(layer);
            if (layerId >= 0) {
                idLayerMap.removeAt(layerId);
            }
        }
    }

    private void calculateDrawOrder() {
        // Each settings position i gets the child index of its layer's view, or 0 (the stub) if
        // the layer is missing or not a child. The array has one extra slot, left at 0. Example:
        // with picture at child 2 and focus at child 1, the order is {2,1,0}.
        List<LayerListSettings.LayerSettings> layerSettingsList = settings.getLayerSettingsList();
        drawOrder = new int[layerSettingsList.size() + 1];
        for (int i = 0; i < layerSettingsList.size(); i++) {
            int index = 0;

            if (layerSettingsList.size() > i) {
                LayerListSettings.LayerSettings layerSettings = layerSettingsList.get(i);
                LayerI layer = layerSettings.getLayer();
                if (layer != null) {
                    int childId = indexOfChild((layer instanceof View) ? (View) layer : layer.getView(getContext()));
                    if (childId > -1) {
                        index = childId;
                    }
                }
            }
            drawOrder[i] = index;
        }
    }

    public void refreshLayerList() {
        // Rebuilt in child index order, keeping only views that implement LayerI.
        layers.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof LayerI) {
                layers.add((LayerI) view);
            }
        }
    }

    @MainThread
    protected void addLayer(LayerListSettings.LayerSettings layerSettings) {
        // Only settings already registered in the list (z index 0 or more) get a view.
        int zIndex = settings.getZIndexOf(layerSettings);
        if (zIndex >= 0) {
            LayerI layer = layerSettings.getOrCreateLayer(getContext());
            addLayer(layer);
        }
    }

    @Override
    @MainThread
    public boolean onTouchEvent(MotionEvent event) {
        // Maps screen coordinates into image space with the inverted transformation; the
        // transformed event is recycled once handling is done.
        TransformedMotionEvent transformedMotionEvent = TransformedMotionEvent.obtain(event, transformation.getInverted());

        boolean result = onTouchEvent(transformedMotionEvent);

        transformedMotionEvent.recycle();
        return result;
    }

    @MainThread
    public boolean onTouchEvent(TransformedMotionEvent event) {
        // The double-tap notification fires before any routing, in every mode.
        if (event.hasDoubleTapped()) {
            editorShowState.notifyLayerDoubleTapped();
        }
        // In brush edit mode, a single pointer draws with the brush, and two or more pointers go
        // to the crop/transform layer.
        if (brushLayerSettings.isInEditMode()) {
            if (event.getPointerCount() == 1) {
                brushLayerSettings.getOrCreateLayer(getContext()).onMotionEvent(event);
            } else {
                TransformUILayer transformUILayer = cropLayerSettings.getLayer();
                if (transformUILayer != null) {
                    transformUILayer.onMotionEvent(event);
                }
            }
        } else if (isEnabled()) {
            LayerListSettings.LayerSettings selectedLayerSettings = settings.getSelected();

            if (event.hasClicked()) {
                List<LayerListSettings.LayerSettings> settingsList = settings.getLayerSettingsList();
                // Hit-tests from the last entry down, because later entries are drawn later and so
                // lie on top. The first layer that responds becomes selected, and a click on empty
                // space clears the selection.
                for (int i = settingsList.size() - 1; i >= 0; i--) {
                    LayerListSettings.LayerSettings layerSettings = settingsList.get(i);
                    LayerI layer = layerSettings.getOrCreateLayer(getContext());

                    if (layer.doRespondOnClick(event)) {
                        settings.setSelected(layerSettings);
                        return true;
                    }
                }
                settings.setSelected(null);
                return true;
            }

            // Non-click gestures go only to the selected layer, or to every cached layer when
            // nothing is selected.
            LayerI selectedLayer = selectedLayerSettings != null ? selectedLayerSettings.getOrCreateLayer(getContext()) : null;
            if (selectedLayer != null) {
                selectedLayer.onMotionEvent(event);
            } else {
                for (LayerI layer : getLayers()) {
                    layer.onMotionEvent(event);
                }

            }
        }
        // Always claims the event so that the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stage.set(0, 0, w, h);
    }

    @Override
    @MainThread
    public void invalidate() {
        super.invalidate();
    }

    /*
     * Render Operator Logic
     */

    @MainThread
    public void triggerOperators() {
        // Collects every layer whose dirty flag it releases. A layer with no id gets a new
        // operator under the next counter value, and a known layer reuses its id. Example: first
        // pass with two dirty layers assigns 0 and 1; a later pass where only the second is dirty
        // renders id 1 again.
        dirtyOperators.clear();

        for (LayerI layer : getLayers()) {
            if (layer.releaseOperatorDirtyFlag()) {
                int operatorId;

                int index = idLayerMap.indexOfValue(layer);
                if (index == -1) {
                    operatorId = operatorIdCounter++;
                    syncedOperators.add(operatorId, layer.generateOperator(getStateHandler()));
                    idLayerMap.put(operatorId, layer);
                } else {
                    operatorId = idLayerMap.keyAt(index);
                }
                dirtyOperators.add(operatorId);
            }
        }

        // With nothing dirty, the pending flag is cleared here, since no result callback will come
        // to clear it.
        if (dirtyOperators.size() > 0) {
            // renderInSync reports back through onOperatorSyncedResult
            Integer[] idArray = new Integer[dirtyOperators.size()];
            Integer[] dirtyOperatorIds = dirtyOperators.toArray(idArray);
            syncedOperators.renderInSync(this, false, dirtyOperatorIds);
        } else {
            operatorTriggered = false;
        }
    }

    /*
     * Override ViewGroup functions to keep track over all layers
     */

    @Override @Deprecated
    public final  void bringChildToFront(View child) {
        super.bringChildToFront(child);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay drawers run after the children, so they paint on top of every layer.
        super.dispatchDraw(canvas);

        for (UIOverlayDrawer interfaceDrawer : showState.getUiOverlayDrawers()) {
            interfaceDrawer.onDrawUI(canvas);
        }
    }

    @Override @MainThread
    protected int getChildDrawingOrder(final int childCount, final int i) {
        // The Order of Layer Drawing can be change due deleting or reordering
        return drawOrder.length > i ? drawOrder[i] : 0;
    }

    @Override @Deprecated
    public final void addView(View child) {
        // The cache is rebuilt before the child is added, so it does not include the new view; the
        // view's own code adds layers through super.addView and then calls refreshLayerList
        // itself.
        refreshLayerList();
        super.addView(child);
    }

    @Override @Deprecated
    public final void addView(View child, int index) {
        refreshLayerList();
        super.addView(child, index);
    }

    @Override @Deprecated
    public final void addView(View child, int width, int height) {
        refreshLayerList();
        super.addView(child, width, height);
    }

    @Override @Deprecated
    public final void addView(View child, ViewGroup.LayoutParams params) {
        refreshLayerList();
        super.addView(child, params);
    }

    @Override @Deprecated
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        refreshLayerList();
        super.addView(child, index, params);
    }

    @Override
    public void removeView(@NonNull final View view) {
        // Shrinks and fades the view to zero over 500 ms and detaches it only when the animation
        // ends. Until then it stays a child and stays in the layers cache.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0f),
                ObjectAnimator.ofFloat(view, "scaleX", view.getScaleX(), 0f),
                ObjectAnimator.ofFloat(view, "scaleY", view.getScaleY(), 0f)
        );
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LayerView.super.removeView(view);
                refreshLayerList();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.setDuration(500);
        animatorSet.start();
    }


    @Override
    public void onOperatorSyncedResult(ArrayList<SyncedOperators.SyncResult> results) {
        // Clears the pending flag first, so a re-trigger below can post a new pass. Each result is
        // routed by its operator id to the layer that produced it.
        operatorTriggered = false;
        for (SyncedOperators.SyncResult result : results) {
            LayerI layer = idLayerMap.get(result.getIdentifier());

            layer.onOperatorResult(result.getResult());
        }

        // If requests came in while this render ran, another pass is started to pick up the newer
        // dirty state.
        if (hasDirtyDraw) {
            triggerOperatorsIfNeeded();
        }
    }

    @AnyThread
    public void triggerOperatorsIfNeeded() {
        // Coalesces requests: while a pass is pending, hasDirtyDraw becomes true and nothing is
        // posted; otherwise it becomes false and one pass is posted. Example: call A posts a pass,
        // and call B during rendering only sets hasDirtyDraw, so the result callback then starts
        // one more pass.
        hasDirtyDraw = operatorTriggered;
        if (!operatorTriggered) {
            operatorTriggered = true;
            post(triggerOperators);
        }
    }
}
