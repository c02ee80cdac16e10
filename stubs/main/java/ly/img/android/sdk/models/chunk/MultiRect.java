// Stand-in for ly.img.android.sdk.models.chunk.MultiRect (PhotoEditor SDK, not served by any registry).
// A float rectangle that can be read rounded to whole pixels.
package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;

public class MultiRect extends RectF {

    public Rect getRounded() {
        Rect rounded = new Rect();
        round(rounded);
        return rounded;
    }
}
