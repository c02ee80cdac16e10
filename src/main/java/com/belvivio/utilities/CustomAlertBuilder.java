/*
 * Builds alert dialogs whose title, message and three button labels are drawn in black. Each
 * overridden CharSequence setter wraps its text in a SpannableString carrying a black
 * ForegroundColorSpan over the full length and hands that to the matching AlertDialog.Builder
 * setter, returning its builder so calls can be chained. Only the CharSequence overloads are
 * overridden; the resource-id overloads are inherited as they are.
 */
package com.belvivio.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

/**
 * This class creates a custom AlertBuilder, in this case, an AlertDialog with text colored black.
 * This is done by overriding some of the setter methods for text displayed in the Dialog.
 */

public class CustomAlertBuilder extends AlertDialog.Builder
{
    public CustomAlertBuilder( @NonNull Context context ) {
        super(context);
    }

    /**
     * Passes a theme resource to the parent builder; the black spans are still applied on top of
     * that theme's text colors.
     */
    public CustomAlertBuilder( @NonNull Context context, int themeResId ) {
        super(context, themeResId);
    }

    @Override
    public AlertDialog.Builder setTitle( CharSequence text ) {
        SpannableString spannableString = new SpannableString(text);
        // The span covers 0 to length, so every character is colored; for empty text the span
        // simply has zero length.
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), 0);

        return super.setTitle(spannableString);
    }

    @Override
    public AlertDialog.Builder setMessage( CharSequence text ) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), 0);

        return super.setMessage(spannableString);
    }

    @Override
    public AlertDialog.Builder setPositiveButton( CharSequence text, DialogInterface.OnClickListener listener ) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), 0);

        return super.setPositiveButton(spannableString, listener);
    }

    @Override
    public AlertDialog.Builder setNegativeButton( CharSequence text, DialogInterface.OnClickListener listener ) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), 0);

        return super.setNegativeButton(spannableString, listener);
    }

    @Override
    public AlertDialog.Builder setNeutralButton( CharSequence text, DialogInterface.OnClickListener listener ) {
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannableString.length(), 0);

        return super.setNeutralButton(spannableString, listener);
    }
}
