// Stand-in for ly.img.android.sdk.models.EventSetInterface (PhotoEditor SDK, not served by any registry).
// An event set is bound to the StateHandler whose state models it reads.
package ly.img.android.sdk.models;

import ly.img.android.sdk.models.state.manager.StateHandler;

public interface EventSetInterface {
    void setHandler(StateHandler handler, boolean[] initStates);
}
