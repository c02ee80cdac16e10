// Stand-in for ly.img.android.sdk.models.state.FilterSettings (PhotoEditor SDK, not served by any registry).
// A state model of the editor; the first commit uses it only as a type ($EventSet), so it has no members.
package ly.img.android.sdk.models.state;

public class FilterSettings {
}
