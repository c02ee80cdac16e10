/*
 * Holds the progress wheel of a RecyclerView footer row, found by id once when the holder is
 * created, so an adapter can show or hide it.
 */
package com.belvivio.ui.layout_management;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.sygnul.sygnul.R;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    public ProgressWheel spinner;

    public FooterViewHolder(View view) {
        super(view);
        spinner = (ProgressWheel) view.findViewById(R.id.listview_loader);
    }
}
