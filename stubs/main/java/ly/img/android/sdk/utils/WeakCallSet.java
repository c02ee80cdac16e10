// Stand-in for ly.img.android.sdk.utils.WeakCallSet (PhotoEditor SDK, not served by any registry).
// The superclass of $EventSet; the first commit calls none of its members, so it has none.
package ly.img.android.sdk.utils;

public abstract class WeakCallSet<T> {
}
