// Stand-in for fr.ganfra.materialspinner.MaterialSpinner (MaterialSpinner library, not served by any registry).
// The app uses only what it inherits from AppCompatSpinner (setAdapter, setSelection, getSelectedItem,
// setOnItemSelectedListener, setOnTouchListener, setClickable), so this is an AppCompatSpinner that layouts can name.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

public class MaterialSpinner extends AppCompatSpinner {

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
