package com.belvivio.ui.primary;

import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.Toolbar;

import com.belvivio.Accounts;
import com.belvivio.StandInServer;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The icons of the iconics typeface libraries draw from the fonts in those libraries' assets, packaged with the app's. */
@RunWith(RobolectricTestRunner.class)
public class IconFontsTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void theHomeScreenMenuIconFindsItsFont() throws Exception {
        RecentConversations home = Accounts.home("alice");
        // The cast fails if the navigation icon is not drawn with iconics.
        IconicsDrawable menu = (IconicsDrawable) ((Toolbar) home.findViewById(R.id.toolbar)).getNavigationIcon();

        // Fails if the icon's typeface cannot be loaded through the screen's context.
        assertNotNull(menu.getIcon().getTypeface().getTypeface(home));
    }
}
