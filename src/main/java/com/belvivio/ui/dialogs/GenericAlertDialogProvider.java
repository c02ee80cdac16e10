package com.belvivio.ui.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.sygnul.sygnul.R;

/**
 * Used to inject themes into the AlertDialogs
 */
public class GenericAlertDialogProvider {

    /**
     * Creates a new generic alert dialog.
     * @param context The context the alert dialog is loaded into.
     */
    public static AlertDialog.Builder getAlertBuilder(Context context) {
        return new AlertDialog.Builder(context, R.style.AlertDialogCustom);
    }
}
