// Stand-in for com.pixplicity.sharp.Sharp (Sharp SVG library, not served by any registry).
// Hands the parsing and drawing on to AndroidSVG (com.caverock:androidsvg-aar): loadResource parses a raw SVG resource,
// into(view) shows it scaled to the view, as an ImageView's image or any other view's background.
package com.pixplicity.sharp;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public class Sharp {

    private final SVG svg;

    private Sharp(SVG svg) {
        this.svg = svg;
    }

    /**
     * Parses the SVG in the raw resource resId; a resource that is not SVG throws IllegalArgumentException.
     */
    public static Sharp loadResource(Resources resources, int resId) {
        try {
            return new Sharp(SVG.getFromResource(resources, resId));
        } catch (SVGParseException e) {
            throw new IllegalArgumentException("Resource " + resId + " is not a valid SVG", e);
        }
    }

    /**
     * Shows the SVG in the view: the image of an ImageView, the background of any other view.
     */
    public void into(View view) {
        // AndroidSVG draws through Canvas calls that need a software layer
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        SvgDrawable drawable = new SvgDrawable(svg);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    private static class SvgDrawable extends Drawable {
        private final SVG svg;
        private final Paint layerPaint = new Paint();

        SvgDrawable(SVG svg) {
            this.svg = svg;
        }

        @Override
        public void draw(Canvas canvas) {
            if (getBounds().isEmpty()) {
                return;
            }
            int saved = canvas.saveLayer(new RectF(getBounds()), layerPaint);
            svg.renderToCanvas(canvas, new RectF(getBounds()));
            canvas.restoreToCount(saved);
        }

        @Override
        public int getIntrinsicWidth() {
            return (int) Math.ceil(svg.getDocumentWidth());
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) Math.ceil(svg.getDocumentHeight());
        }

        @Override
        public void setAlpha(int alpha) {
            layerPaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            layerPaint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
