package com.belvivio.utilities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.belvivio.api.auth.ViewingState;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.callbacks.SudoCallback;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.management.PasswordCheck;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.sygnul.sygnul.R;

/**
 * Base of the Conclave activities: the colour theme the user picked (toolbars, tabs, icons and text follow it)
 * and the viewing-state toolbar, which shows and changes the viewing state (normal, secret, top secret).
 */
public class BaseConclaveActivity extends AppCompatActivity {

    private static final String TAG = "BaseConclaveActivity";

    /** Values of the theme preference (MiscUtils.KEY_THEME); any other value is the default Conclave theme. */
    private static final String THEME_ORIGINAL = "original";
    private static final String THEME_INVERTED = "inverted";
    private static final String THEME_NEUTRAL = "neutral";
    private static final String THEME_DARK = "dark";
    private static final String THEME_DARKEST = "darkest";

    /** The viewing states in the order the user is offered them, lowest first. */
    private static final String[] VIEWING_STATES = {Constants.KEY_UNCLASS, Constants.KEY_SECRET, Constants.KEY_TOP_SECRET};

    protected boolean originalTheme;
    protected boolean invertedTheme;
    protected boolean neutralTheme;
    protected boolean darkTheme;
    protected boolean darkestTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = prefs.getString(MiscUtils.KEY_THEME, "");
        originalTheme = THEME_ORIGINAL.equals(theme);
        invertedTheme = THEME_INVERTED.equals(theme);
        neutralTheme = THEME_NEUTRAL.equals(theme);
        darkTheme = THEME_DARK.equals(theme);
        darkestTheme = THEME_DARKEST.equals(theme);

        if (darkestTheme) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        } else if (darkTheme) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.main_app_background_color_dark)));
        }
    }

    /**
     * Colour resource of the toolbars and tab bars.
     */
    public int getPrimaryColor() {
        if (darkTheme || darkestTheme) {
            return R.color.black;
        } else if (neutralTheme) {
            return R.color.blue_800;
        } else if (originalTheme) {
            return R.color.conclave_primary_old;
        } else if (invertedTheme) {
            return R.color.conclave_accent;
        }
        return R.color.conclave_primary;
    }

    /**
     * Colour resource of buttons and icons that stand out from the primary colour.
     */
    public int getAccentColor() {
        return invertedTheme ? R.color.conclave_primary : R.color.conclave_accent;
    }

    /**
     * Colour resource of plain text and icons drawn on the activity's background.
     */
    public int getTextColor() {
        return (darkTheme || darkestTheme) ? R.color.theme_text_light : R.color.generic_text_system_plain;
    }

    /**
     * Colour resource of the channel icons.
     */
    public int getChannelColor() {
        return (darkTheme || darkestTheme) ? R.color.conclave_accent : R.color.conclave_purple;
    }

    /**
     * Colour resource of the circle behind a user's initial (it must stand out from the background).
     */
    public int getIconColor() {
        return (darkTheme || darkestTheme) ? getAccentColor() : getPrimaryColor();
    }

    /**
     * Colour (not a resource) of a message's delivery icon: the accent colour once read, the text colour before.
     */
    public int readReceiptColor(boolean read) {
        return ContextCompat.getColor(this, read ? getAccentColor() : getTextColor());
    }

    public void setToolbarColor(Toolbar toolbar) {
        int color = ContextCompat.getColor(this, getPrimaryColor());
        toolbar.setBackgroundColor(color);
        setStatusBarColor(color);
    }

    /**
     * Sets up the screen's toolbar (R.id.toolbar) with its title and a back arrow, for the screens that go back up.
     */
    protected void setupBackToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setToolbarColor(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
    }

    public void setCollapsingToolbarColor(CollapsingToolbarLayout collapsingToolbar) {
        int color = ContextCompat.getColor(this, getPrimaryColor());
        collapsingToolbar.setBackgroundColor(color);
        collapsingToolbar.setContentScrimColor(color);
        collapsingToolbar.setStatusBarScrimColor(darken(color));
        setStatusBarColor(color);
    }

    public void setTabsColor(TabLayout tabLayout) {
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, getPrimaryColor()));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, getAccentColor()));
        tabLayout.setTabTextColors(Color.argb(179, 255, 255, 255), Color.WHITE);
    }

    /**
     * With no callback, shows the current viewing state on the state toolbar (hidden in normal mode).
     * With a callback, lets the user pick another viewing state: entering secret or top secret mode asks for the
     * password first. The server is told the new state; once it agrees, the session keeps it, the toolbar shows it
     * and the callback is triggered (or told the error).
     */
    public void setViewingStateToolbar(final Activity activity, final Toolbar stateToolbar, final GenericCallback callback) {
        if (callback == null) {
            showViewingState(stateToolbar);
            return;
        }

        final String currentState = SessionManager.getViewingState();
        int currentIndex = 0;
        CharSequence[] stateNames = new CharSequence[VIEWING_STATES.length];
        for (int i = 0; i < VIEWING_STATES.length; i++) {
            stateNames[i] = Constants.getPresentableViewingState(VIEWING_STATES[i]);
            if (VIEWING_STATES[i].equals(currentState)) {
                currentIndex = i;
            }
        }
        final int currentLevel = currentIndex;

        GenericAlertDialogProvider.getAlertBuilder(activity)
                .setTitle("Viewing State")
                .setSingleChoiceItems(stateNames, currentIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final String newState = VIEWING_STATES[which];
                        if (which == currentLevel) {
                            return;
                        }
                        if (which > currentLevel) {
                            new PasswordCheck(activity, "Confirm Password", "Please confirm your password to enter " + Constants.getPresentableViewingState(newState) + ".", new SudoCallback() {
                                @Override
                                public void success(String password) {
                                    changeViewingState(activity, stateToolbar, newState, callback);
                                }

                                @Override
                                public void cancelled() {
                                    LogManager.printDebug(TAG, "Viewing state change to " + newState + " cancelled");
                                }
                            });
                        } else {
                            changeViewingState(activity, stateToolbar, newState, callback);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void changeViewingState(final Activity activity, final Toolbar stateToolbar, final String newState, final GenericCallback callback) {
        new ViewingState(newState) {
            @Override
            public void success() {
                SessionManager.setViewingState(activity, newState);
                showViewingState(stateToolbar);
                callback.triggerCallback();
            }

            @Override
            public void error(String errorMessage) {
                LogManager.printError(TAG, "Could not change the viewing state to " + newState + ": " + errorMessage);
                MiscUtils.genericLongToast("Unable to change the viewing state. Please check your network connection and try again later.");
                callback.error(errorMessage);
            }
        };
    }

    private void showViewingState(Toolbar stateToolbar) {
        String state = SessionManager.getViewingState();
        if (Constants.KEY_UNCLASS.equals(state)) {
            stateToolbar.setVisibility(View.GONE);
            return;
        }
        stateToolbar.setTitle(Constants.getPresentableViewingState(state));
        stateToolbar.setTitleTextColor(Color.WHITE);
        stateToolbar.setBackgroundColor(ContextCompat.getColor(this,
                Constants.KEY_TOP_SECRET.equals(state) ? R.color.red_900 : R.color.conclave_purple));
        stateToolbar.setVisibility(View.VISIBLE);
    }

    private void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(darken(color));
        }
    }

    private static int darken(int color) {
        return Color.rgb((int) (Color.red(color) * 0.8f), (int) (Color.green(color) * 0.8f), (int) (Color.blue(color) * 0.8f));
    }
}
