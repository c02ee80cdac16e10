/*
 * Wraps one Android progress dialog kept in a static field, so every instance and both static
 * methods act on the dialog made by the latest constructor. Each constructor first closes any
 * earlier dialog still showing, then builds a new non-cancelable one with a black message. Callers
 * then show it, may change its text or background dim, and close it through the static
 * dismissDialog. Most calls catch and print exceptions rather than throw them.
 */
package com.belvivio.ui.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Window;

public class ProgressDialogHandler {

    /**
     * Shared by all instances; each constructor replaces it.
     */
    private static ProgressDialog dialog;

    public ProgressDialogHandler(Context context, String title, String message) {
        // An older dialog still on screen is closed before its reference is overwritten, so it is
        // not left showing with nothing pointing to it.
        if (dialog != null) {
            dismissDialog();
        }
        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        SpannableString spannedMessage = new SpannableString(message);
        // The black span runs from index 0 to the full message length, so the whole text is
        // colored.
        spannedMessage.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannedMessage.length(), 0);
        dialog.setMessage(spannedMessage);
        dialog.setCancelable(false);
    }

    public ProgressDialogHandler(Context context, String message) {
        if (dialog != null) {
            dismissDialog();
        }
        dialog = new ProgressDialog(context);
        SpannableString spannedMessage = new SpannableString(message);
        spannedMessage.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannedMessage.length(), 0);
        dialog.setMessage(spannedMessage);
        dialog.setCancelable(false);
    }

    public void setNotCancelable() {
        try {
            dialog.setCancelable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog has been built or it is not showing.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts on the latest dialog; the plain message replaces the black-colored one and the dialog
     * becomes cancelable. Before any constructor runs, the null access is caught and printed.
     */
    public static void updateDialog(String message) {
        try {
            dialog.setMessage(message);
            dialog.setCancelable(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDialogBackgroundDim(float backgroundDim) {
        try {
            Window window = dialog.getWindow();
            window.setDimAmount(backgroundDim);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showDialog() {
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateProgressDialog(String title, String message) {
        try {
            dialog.setTitle(title);
            dialog.setMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateProgressDialog(String message) {
        try {
            dialog.setMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other methods, this one does not catch exceptions.
     */
    public boolean isVisible() {
        if (dialog.isShowing()) {
            return true;
        } else {
            return false;
        }

    }
}
