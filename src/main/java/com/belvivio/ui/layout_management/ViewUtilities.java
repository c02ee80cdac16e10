package com.belvivio.ui.layout_management;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small helpers for text shown in views and for the soft keyboard.
 */
public class ViewUtilities {

    /**
     * Capitalizes the first letter of every word ("john smith" -> "John Smith"); the other letters are kept.
     */
    public static String capitalizeString(String string) {
        if (string == null || string.isEmpty()) {
            return string;
        }
        StringBuilder capitalized = new StringBuilder(string.length());
        boolean wordStart = true;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (Character.isWhitespace(c)) {
                wordStart = true;
                capitalized.append(c);
            } else if (wordStart) {
                capitalized.append(Character.toUpperCase(c));
                wordStart = false;
            } else {
                capitalized.append(c);
            }
        }
        return capitalized.toString();
    }

    /**
     * Hides the soft keyboard of the activity, if it is showing.
     */
    public static void tryToHideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            focused = activity.getWindow().getDecorView();
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }
}
