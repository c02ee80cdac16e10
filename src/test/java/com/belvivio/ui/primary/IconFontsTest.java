package com.belvivio.ui.primary;

import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.Toolbar;

import com.belvivio.Accounts;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.ConclaveServer;

/** The icons of the iconics typeface libraries draw from the fonts in those libraries' assets, packaged with the app's. */
@RunWith(RobolectricTestRunner.class)
public class IconFontsTest {

    private ConclaveServer server;

    @Before
    public void startServer() throws Exception {
        server = ConclaveServer.start();
        ConclaveMainActivity.setAppContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        ConclaveMainActivity.setAppContext(null);
    }

    @Test
    public void theHomeScreenMenuIconFindsItsFont() throws Exception {
        RecentConversations home = Accounts.home("alice");
        IconicsDrawable menu = (IconicsDrawable) ((Toolbar) home.findViewById(R.id.toolbar)).getNavigationIcon();

        assertNotNull(menu.getIcon().getTypeface().getTypeface(home));
    }
}
