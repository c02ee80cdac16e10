/*
 * Holds the views of a RecyclerView row shown when a list is empty or still loading: a message
 * text, a retry text, a progress wheel and an icon. Each is looked up by id once, in the
 * constructor, so an adapter can show or hide them.
 */
package com.belvivio.ui.layout_management;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.sygnul.sygnul.R;

public class EmptyViewHolder extends RecyclerView.ViewHolder {
    public TextView emptyList;
    public TextView retryButton;
    public ProgressWheel spinner;
    public ImageView emptyIcon;

    public EmptyViewHolder(View view) {
        super(view);
        emptyList = (TextView) view.findViewById(R.id.empty_listview);
        retryButton = (TextView) view.findViewById(R.id.retry_button);
        spinner = (ProgressWheel) view.findViewById(R.id.loading_spinner);
        emptyIcon = (ImageView) view.findViewById(R.id.empty_icon);
    }

    /**
     * The icon is made visible before its drawable is set, so callers need not change its
     * visibility. Nothing in this class hides it again.
     */
    public void setEmptyIcon(Drawable icon) {
        emptyIcon.setVisibility(View.VISIBLE);
        emptyIcon.setImageDrawable(icon);
    }
}
