// Stand-in for com.amulyakhare.textdrawable.TextDrawable (TextDrawable library, not served by any registry).
// A Drawable that draws a short text (initials, a count) centred on a shape (circle or rounded rectangle)
// filled with a colour, with an optional border in a darker shade of that colour.
// Built with TextDrawable.builder(): [beginConfig() width/height/textColor/withBorder/bold endConfig()] then
// round() -> IBuilder.build(text, color), or buildRound(text, color) / buildRoundRect(text, color, radius).
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private static final float BORDER_SHADE = 0.9f;

    private final String text;
    private final boolean round;
    private final float radius;
    private final int width;
    private final int height;
    private final int borderThickness;
    private final Paint shapePaint;
    private final Paint borderPaint;
    private final Paint textPaint;

    private TextDrawable(Builder builder, String text, int color, boolean round, float radius) {
        this.text = text;
        this.round = round;
        this.radius = radius;
        this.width = builder.width;
        this.height = builder.height;
        this.borderThickness = builder.borderThickness;

        shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(color);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);
        borderPaint.setColor(Color.rgb((int) (BORDER_SHADE * Color.red(color)),
                (int) (BORDER_SHADE * Color.green(color)), (int) (BORDER_SHADE * Color.blue(color))));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        RectF area = new RectF(bounds);

        drawShape(canvas, area, shapePaint);
        if (borderThickness > 0) {
            RectF borderArea = new RectF(area);
            borderArea.inset(borderThickness / 2f, borderThickness / 2f);
            drawShape(canvas, borderArea, borderPaint);
        }

        if (text != null && !text.isEmpty()) {
            int drawWidth = width < 0 ? bounds.width() : width;
            int drawHeight = height < 0 ? bounds.height() : height;
            // The text size here is always half the smaller side, for example 20 for a 40×60
            // drawable; the library's config builder also takes a fontSize, and a useFont and
            // toUpperCase, none of which this stub has.
            textPaint.setTextSize(Math.min(drawWidth, drawHeight) / 2f);
            float x = bounds.exactCenterX();
            float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, x, y, textPaint);
        }
    }

    private void drawShape(Canvas canvas, RectF area, Paint paint) {
        if (round) {
            canvas.drawOval(area, paint);
        } else {
            canvas.drawRoundRect(area, radius, radius, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /** Sets the size, colours and border of the drawables a builder makes. */
    public interface IConfigBuilder {
        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IConfigBuilder textColor(int color);

        IConfigBuilder withBorder(int thickness);

        IConfigBuilder bold();

        IShapeBuilder endConfig();
    }

    /** Picks the shape, or builds a drawable of a shape at once. */
    public interface IShapeBuilder {
        /**
         * Unlike the TextDrawable library, whose shape builder also offers rect(),
         * roundRect(radius) and buildRect, this stub's builder can only pick round() or build a
         * round or rounded-rectangle drawable at once.
         */
        IConfigBuilder beginConfig();

        IBuilder round();

        TextDrawable buildRound(String text, int color);

        TextDrawable buildRoundRect(String text, int color, int radius);
    }

    /** Builds round drawables (the only shape picked with round()). */
    public interface IBuilder {
        TextDrawable build(String text, int color);
    }

    private static class Builder implements IConfigBuilder, IShapeBuilder, IBuilder {
        private int width = -1;
        private int height = -1;
        private int textColor = Color.WHITE;
        private int borderThickness = 0;
        private boolean bold = false;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IConfigBuilder textColor(int color) {
            this.textColor = color;
            return this;
        }

        @Override
        public IConfigBuilder withBorder(int thickness) {
            this.borderThickness = thickness;
            return this;
        }

        @Override
        public IConfigBuilder bold() {
            this.bold = true;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public IBuilder round() {
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            return buildRound(text, color);
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color, true, 0);
        }

        @Override
        public TextDrawable buildRoundRect(String text, int color, int radius) {
            return new TextDrawable(this, text, color, false, radius);
        }
    }
}
