// Stand-in for ly.img.android.sdk.models.chunk.Transformation (PhotoEditor SDK, not served by any registry).
// The matrix that maps image coordinates onto the editor's view.
package ly.img.android.sdk.models.chunk;

import android.graphics.Matrix;

public class Transformation extends Matrix {

    public Transformation getInverted() {
        Transformation inverted = new Transformation();
        invert(inverted);
        return inverted;
    }
}
