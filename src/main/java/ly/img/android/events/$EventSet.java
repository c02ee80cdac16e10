/*
 * Holds a fixed table of integer event codes for seventeen state models, along with a lazily
 * filled cache of those models. A caller first passes a StateHandler and a boolean array to
 * setHandler. After that, each protected getter asks the handler for its model class once and
 * keeps the result in a private field, so later calls return the same instance without another
 * lookup. The class is abstract and its codes and getters are protected, so only subclasses and
 * this package can use them. Nothing in this class reads the codes or the boolean array itself.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventSetInterface;
import ly.img.android.sdk.models.state.CameraSettings;
import ly.img.android.sdk.models.state.CameraState;
import ly.img.android.sdk.models.state.ColorAdjustmentSettings;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorMenuState;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.FilterSettings;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.OverlaySettings;
import ly.img.android.sdk.models.state.PESDKConfig;
import ly.img.android.sdk.models.state.ProgressState;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.layer.StickerLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.WeakCallSet;

/**
 * Wrapper class for the instance store of the events of this event-set.
 * <p>
 * EventSet class only for the events from these state models
 * - OverlaySettings
 * - ColorAdjustmentSettings
 * - FocusSettings
 * - FilterSettings
 * - PESDKConfig
 * - TransformSettings
 * - LayerListSettings
 * - FrameSettings
 * - EditorShowState
 * - EditorMenuState
 * - EditorSaveSettings
 * - BrushLayerSettings
 * - ProgressState
 * - StickerLayerSettings
 * - CameraState
 * - CameraSettings
 * - EditorLoadSettings
 */
public abstract class $EventSet extends WeakCallSet<Object> implements EventSetInterface {
    /**
     * The 113 constants below cover every value from 0 to 112 exactly once. Each model's codes
     * form one unbroken block, but the blocks are not declared in numeric order: OverlaySettings
     * is declared first yet owns 89 to 95, while CameraSettings is declared near the end and owns
     * 0 to 2. A new code must take a value not already used, or two events would share one code.
     */
    protected static final int OverlaySettings_STATE_REVERTED = 89;
    protected static final int OverlaySettings_BACKDROP = 90;
    protected static final int OverlaySettings_BLEND_MODE = 91;
    protected static final int OverlaySettings_INTENSITY = 92;
    protected static final int OverlaySettings_PREVIEW_DIRTY = 93;
    protected static final int OverlaySettings_POSITION = 94;
    protected static final int OverlaySettings_PLACEMENT_INVALID = 95;
    /**
     * Values need not follow declaration order inside a block. CONTRAST is 15 and BRIGHTNESS is 16
     * although BRIGHTNESS is declared first, and HIGHLIGHT at 22 sits above EXPOSURE at 21. Code
     * should refer to these names, not to their positions.
     */
    protected static final int ColorAdjustmentSettings_STATE_REVERTED = 14;
    protected static final int ColorAdjustmentSettings_BRIGHTNESS = 16;
    protected static final int ColorAdjustmentSettings_CONTRAST = 15;
    protected static final int ColorAdjustmentSettings_SATURATION = 17;
    protected static final int ColorAdjustmentSettings_CLARITY = 18;
    protected static final int ColorAdjustmentSettings_SHADOW = 19;
    protected static final int ColorAdjustmentSettings_HIGHLIGHT = 22;
    protected static final int ColorAdjustmentSettings_GAMMA = 20;
    protected static final int ColorAdjustmentSettings_EXPOSURE = 21;
    protected static final int ColorAdjustmentSettings_PREVIEW_DIRTY = 23;
    protected static final int FocusSettings_STATE_REVERTED = 60;
    protected static final int FocusSettings_MODE = 61;
    protected static final int FocusSettings_POSITION = 62;
    protected static final int FocusSettings_GRADIENT_RADIUS = 63;
    protected static final int FocusSettings_INTENSITY = 64;
    protected static final int FocusSettings_PREVIEW_DIRTY = 65;
    protected static final int FilterSettings_STATE_REVERTED = 56;
    protected static final int FilterSettings_FILTER = 57;
    protected static final int FilterSettings_INTENSITY = 58;
    protected static final int FilterSettings_PREVIEW_DIRTY = 59;
    /**
     * PESDKConfig has only two codes, and here STATE_REVERTED (97) is the higher one, above
     * CONFIG_DIRTY (96).
     */
    protected static final int PESDKConfig_STATE_REVERTED = 97;
    protected static final int PESDKConfig_CONFIG_DIRTY = 96;
    protected static final int TransformSettings_STATE_REVERTED = 104;
    protected static final int TransformSettings_ASPECT = 105;
    protected static final int TransformSettings_CROP_RECT = 106;
    protected static final int TransformSettings_ROTATION = 107;
    protected static final int TransformSettings_ORIENTATION = 108;
    protected static final int TransformSettings_ORIENTATION_OFFSET = 109;
    protected static final int TransformSettings_HORIZONTAL_FLIP = 110;
    protected static final int TransformSettings_CROP_RECT_TRANSLATE = 111;
    protected static final int TransformSettings_PREVIEW_DIRTY = 112;
    protected static final int LayerListSettings_STATE_REVERTED = 83;
    protected static final int LayerListSettings_ADD_LAYER = 84;
    protected static final int LayerListSettings_LAYER_LIST = 85;
    protected static final int LayerListSettings_REMOVE_LAYER = 86;
    protected static final int LayerListSettings_SELECTED_LAYER = 87;
    protected static final int LayerListSettings_BRING_TO_FRONT = 88;
    protected static final int FrameSettings_STATE_REVERTED = 66;
    protected static final int FrameSettings_FRAME_CONFIG = 67;
    protected static final int FrameSettings_FRAME_SCALE = 68;
    protected static final int FrameSettings_PREVIEW_DIRTY = 69;
    /**
     * This block runs from 44 to 55 with STATE_REVERTED at its top, 55, whereas OverlaySettings
     * puts its revert code at the bottom of its block, 89. The revert code therefore cannot be
     * found by a fixed offset from a block's start.
     */
    protected static final int EditorShowState_STATE_REVERTED = 55;
    protected static final int EditorShowState_IMAGE_RECT = 45;
    protected static final int EditorShowState_CHANGE_SIZE = 44;
    protected static final int EditorShowState_EDIT_MODE = 46;
    protected static final int EditorShowState_IS_READY = 47;
    protected static final int EditorShowState_STAGE_OVERLAP = 48;
    protected static final int EditorShowState_PREVIEW_IS_READY = 49;
    protected static final int EditorShowState_TRANSFORMATION = 50;
    protected static final int EditorShowState_UI_OVERLAY_INVALID = 51;
    protected static final int EditorShowState_LAYER_DOUBLE_TAPPED = 52;
    protected static final int EditorShowState_PREVIEW_DIRTY = 53;
    protected static final int EditorShowState_PREVIEW_RENDERED = 54;
    /**
     * The EditorMenuState block spans 29 to 39, and STATE_REVERTED again takes the highest value,
     * 39, after the ten menu actions at 29 to 38.
     */
    protected static final int EditorMenuState_STATE_REVERTED = 39;
    protected static final int EditorMenuState_ACCEPT_AND_LEAVE = 29;
    protected static final int EditorMenuState_CANCEL_AND_LEAVE = 30;
    protected static final int EditorMenuState_TOOL_STACK_CHANGED = 31;
    protected static final int EditorMenuState_ENTER_TOOL = 32;
    protected static final int EditorMenuState_LEAVE_TOOL = 33;
    protected static final int EditorMenuState_LEAVE_AND_REVERT_TOOL = 34;
    protected static final int EditorMenuState_ACCEPT_CLICKED = 35;
    protected static final int EditorMenuState_CANCEL_CLICKED = 36;
    protected static final int EditorMenuState_CLOSE_CLICKED = 37;
    protected static final int EditorMenuState_SAVE_CLICKED = 38;
    protected static final int EditorSaveSettings_STATE_REVERTED = 43;
    protected static final int EditorSaveSettings_OUTPUT_PATH = 40;
    protected static final int EditorSaveSettings_JPEG_QUALITY = 41;
    protected static final int EditorSaveSettings_CHANGE_SIZE = 42;
    protected static final int BrushLayerSettings_STATE_REVERTED = 70;
    protected static final int BrushLayerSettings_SIZE = 71;
    protected static final int BrushLayerSettings_COLOR = 72;
    protected static final int BrushLayerSettings_HARDNESS = 73;
    protected static final int BrushLayerSettings_EDIT_MODE = 74;
    /**
     * The ProgressState block spans 98 to 103, with the two preview codes first, then the three
     * export codes, and STATE_REVERTED last at 103.
     */
    protected static final int ProgressState_STATE_REVERTED = 103;
    protected static final int ProgressState_PREVIEW_BUSY = 98;
    protected static final int ProgressState_PREVIEW_IDLE = 99;
    protected static final int ProgressState_EXPORT_START = 100;
    protected static final int ProgressState_EXPORT_FINISH = 101;
    protected static final int ProgressState_EXPORT_PROGRESS = 102;
    protected static final int StickerLayerSettings_STATE_REVERTED = 75;
    protected static final int StickerLayerSettings_CONFIG = 76;
    protected static final int StickerLayerSettings_POSITION = 77;
    protected static final int StickerLayerSettings_EDIT_MODE = 78;
    protected static final int StickerLayerSettings_COLOR_FILTER = 79;
    protected static final int StickerLayerSettings_FLIP_VERTICAL = 80;
    protected static final int StickerLayerSettings_FLIP_HORIZONTAL = 81;
    protected static final int StickerLayerSettings_PLACEMENT_INVALID = 82;
    /**
     * The CameraState block spans 3 to 13 and follows directly after the CameraSettings block,
     * which holds 0 to 2 with its revert code at 2.
     */
    protected static final int CameraState_STATE_REVERTED = 13;
    protected static final int CameraState_IS_READY = 3;
    protected static final int CameraState_FILTER_PANEL_OPEN = 4;
    protected static final int CameraState_FILTER_PANEL_CLOSE = 5;
    protected static final int CameraState_FLASH_MODE = 6;
    protected static final int CameraState_HDR_MODE = 7;
    protected static final int CameraState_CAMERA_FACE_SWITCH = 8;
    protected static final int CameraState_PICTURE_TAKE = 9;
    protected static final int CameraState_PICTURE_TAKEN = 10;
    protected static final int CameraState_PHOTO_ROLL_OPEN = 11;
    protected static final int CameraState_PHOTO_ROLL_CANCELED = 12;
    protected static final int CameraSettings_STATE_REVERTED = 2;
    protected static final int CameraSettings_OUTPUT_PATH = 0;
    protected static final int CameraSettings_CAMERA_ROLL_INTENT = 1;
    /**
     * The EditorLoadSettings block spans 24 to 28, and here STATE_REVERTED is the lowest value,
     * 24, not the highest.
     */
    protected static final int EditorLoadSettings_STATE_REVERTED = 24;
    protected static final int EditorLoadSettings_SOURCE_IMAGE = 25;
    protected static final int EditorLoadSettings_SOURCE_IMAGE_INFO = 26;
    protected static final int EditorLoadSettings_PREVIEW_IMAGE_READY = 27;
    protected static final int EditorLoadSettings_IMAGE_IS_BROKEN = 28;
    /**
     * This is the source of every model the getters return. It stays null until setHandler runs,
     * so calling a getter earlier throws a NullPointerException whenever that getter's cache field
     * is still empty.
     */
    private StateHandler handler;
    /**
     * Stored exactly as passed to setHandler, with no copy and no length check. This class never
     * reads it; it is protected so that subclasses and the package can.
     */
    protected boolean[] initStates;
    /**
     * There is one cache field per model, each named exactly like its type. Inside the getters, a
     * bare name such as OverlaySettings refers to the field, while OverlaySettings.class still
     * names the type, because a class literal only accepts a type. Every field starts null and is
     * filled on first use.
     */
    private OverlaySettings OverlaySettings = null;
    private ColorAdjustmentSettings ColorAdjustmentSettings = null;
    private FocusSettings FocusSettings = null;
    private FilterSettings FilterSettings = null;
    private PESDKConfig PESDKConfig = null;
    private TransformSettings TransformSettings = null;
    private LayerListSettings LayerListSettings = null;
    private FrameSettings FrameSettings = null;
    private EditorShowState EditorShowState = null;
    private EditorMenuState EditorMenuState = null;
    private EditorSaveSettings EditorSaveSettings = null;
    private BrushLayerSettings BrushLayerSettings = null;
    private ProgressState ProgressState = null;
    private StickerLayerSettings StickerLayerSettings = null;
    private CameraState CameraState = null;
    private CameraSettings CameraSettings = null;
    private EditorLoadSettings EditorLoadSettings = null;

    /**
     * Assigns both arguments and does nothing else. Fields already filled by earlier getter calls
     * are kept, so after a second call with a different handler, a getter still returns the model
     * it fetched from the first handler.
     */
    @Override
    public void setHandler(StateHandler handler, boolean[] initStates) {
        this.handler = handler;
        this.initStates = initStates;
    }

    /**
     * On the first call, this asks the handler for the model and caches it; later calls return the
     * cached value. If the handler answers null, the field stays null and the next call asks
     * again. Every getter below follows this same pattern.
     */
    protected OverlaySettings getOverlaySettings() {
        if (OverlaySettings == null) {
            OverlaySettings = handler.getStateModel(OverlaySettings.class);
        }

        return OverlaySettings;
    }

    /**
     * Two calls in a row make only one getStateModel call: the first fills the field, and the
     * second finds it non-null and returns it unchanged.
     */
    protected ColorAdjustmentSettings getColorAdjustmentSettings() {
        if (ColorAdjustmentSettings == null) {
            ColorAdjustmentSettings = handler.getStateModel(ColorAdjustmentSettings.class);
        }

        return ColorAdjustmentSettings;
    }

    protected FocusSettings getFocusSettings() {
        if (FocusSettings == null) {
            FocusSettings = handler.getStateModel(FocusSettings.class);
        }

        return FocusSettings;
    }

    /**
     * The result depends on which handler was set at the moment of the first call, not at the
     * moment of later ones.
     */
    protected FilterSettings getFilterSettings() {
        if (FilterSettings == null) {
            FilterSettings = handler.getStateModel(FilterSettings.class);
        }

        return FilterSettings;
    }

    protected PESDKConfig getPESDKConfig() {
        if (PESDKConfig == null) {
            PESDKConfig = handler.getStateModel(PESDKConfig.class);
        }

        return PESDKConfig;
    }

    /**
     * The model is fetched by its class object, so a subclass gets whatever instance the handler
     * keeps for TransformSettings.
     */
    protected TransformSettings getTransformSettings() {
        if (TransformSettings == null) {
            TransformSettings = handler.getStateModel(TransformSettings.class);
        }

        return TransformSettings;
    }

    protected LayerListSettings getLayerListSettings() {
        if (LayerListSettings == null) {
            LayerListSettings = handler.getStateModel(LayerListSettings.class);
        }

        return LayerListSettings;
    }

    protected FrameSettings getFrameSettings() {
        if (FrameSettings == null) {
            FrameSettings = handler.getStateModel(FrameSettings.class);
        }

        return FrameSettings;
    }

    /**
     * This caches the EditorShowState model, which shares no field with the EditorShowState codes
     * above; the codes are plain ints, unrelated to this cache.
     */
    protected EditorShowState getEditorShowState() {
        if (EditorShowState == null) {
            EditorShowState = handler.getStateModel(EditorShowState.class);
        }

        return EditorShowState;
    }

    protected EditorMenuState getEditorMenuState() {
        if (EditorMenuState == null) {
            EditorMenuState = handler.getStateModel(EditorMenuState.class);
        }

        return EditorMenuState;
    }

    protected EditorSaveSettings getEditorSaveSettings() {
        if (EditorSaveSettings == null) {
            EditorSaveSettings = handler.getStateModel(EditorSaveSettings.class);
        }

        return EditorSaveSettings;
    }

    /**
     * This lazily looks up a model from the layer package in the same way as the top-level models;
     * the handler receives BrushLayerSettings.class like any other type.
     */
    protected BrushLayerSettings getBrushLayerSettings() {
        if (BrushLayerSettings == null) {
            BrushLayerSettings = handler.getStateModel(BrushLayerSettings.class);
        }

        return BrushLayerSettings;
    }

    /**
     * Once cached, the same ProgressState instance is returned for the lifetime of this object,
     * because no code in this class clears the field.
     */
    protected ProgressState getProgressState() {
        if (ProgressState == null) {
            ProgressState = handler.getStateModel(ProgressState.class);
        }

        return ProgressState;
    }

    protected StickerLayerSettings getStickerLayerSettings() {
        if (StickerLayerSettings == null) {
            StickerLayerSettings = handler.getStateModel(StickerLayerSettings.class);
        }

        return StickerLayerSettings;
    }

    /**
     * This is independent of getCameraSettings: each getter fills only its own field, so calling
     * one does not fetch the other.
     */
    protected CameraState getCameraState() {
        if (CameraState == null) {
            CameraState = handler.getStateModel(CameraState.class);
        }

        return CameraState;
    }

    protected CameraSettings getCameraSettings() {
        if (CameraSettings == null) {
            CameraSettings = handler.getStateModel(CameraSettings.class);
        }

        return CameraSettings;
    }

    /**
     * This is the last getter and has the same rules as the rest: it needs setHandler first,
     * caches on the first non-null answer, and repeats the lookup while the answer stays null.
     */
    protected EditorLoadSettings getEditorLoadSettings() {
        if (EditorLoadSettings == null) {
            EditorLoadSettings = handler.getStateModel(EditorLoadSettings.class);
        }

        return EditorLoadSettings;
    }
}
