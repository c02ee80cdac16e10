/*
 * Adds one divider drawable per list row. getItemOffsets reserves room above each row, and below
 * the last row when asked, and onDraw paints the drawable into exactly that room. Both methods use
 * the same position rules and dividerHeight, so a change to one must be made in the other too.
 */
package com.belvivio.ui.layout_management;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a divider drawable (e.g. R.drawable.line_divider) between the rows of a vertical list, and optionally
 * above the first row and below the last one (to set the list off from what comes before or after it).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final boolean showFirstDivider;
    private final boolean showLastDivider;

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        this.divider = divider;
        this.showFirstDivider = showFirstDivider;
        this.showLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view with no adapter position, such as one being removed, gets no offset.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int height = dividerHeight();
        // Every row but the first gets a divider on top, and the first row gets one only with
        // showFirstDivider. Example: 3 rows with both flags off give top offsets to rows 1 and 2,
        // which are the 2 inner dividers.
        if (position > 0 || showFirstDivider) {
            outRect.top = height;
        }
        if (showLastDivider && position == state.getItemCount() - 1) {
            outRect.bottom = height;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int height = dividerHeight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Margins and the rounded translationY are included so that the divider follows its
            // row while the row animates.
            int childTop = child.getTop() - params.topMargin + Math.round(child.getTranslationY());
            int childBottom = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());

            // Paints into the space getItemOffsets reserved above the row: from childTop minus the
            // height up to childTop.
            if (position > 0 || showFirstDivider) {
                divider.setBounds(left, childTop - height, right, childTop);
                divider.draw(canvas);
            }
            if (showLastDivider && position == state.getItemCount() - 1) {
                divider.setBounds(left, childBottom, right, childBottom + height);
                divider.draw(canvas);
            }
        }
    }

    /**
     * The divider's own height, one pixel for a drawable without one (e.g. a plain colour).
     */
    private int dividerHeight() {
        return Math.max(1, divider.getIntrinsicHeight());
    }
}
