package com.belvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * ConclaveMainApp.onCreate starts the photo editor SDK with PESDK.init(this, "android_license"); the SDK's licence
 * check refuses (there is no licence in the assets), so the app falls back to the default camera.
 */
@RunWith(RobolectricTestRunner.class)
public class ConclaveMainAppTest {

    @Test
    public void editorLicenceRefusedFallsBackToDefaultCamera() {
        Application app = RuntimeEnvironment.getApplication();

        // Robolectric creates the manifest's application class before the test body, so
        // ConclaveMainApp.onCreate has already run.
        assertTrue(app instanceof ConclaveMainApp);
        // The exact text the SDK shows. Any change in its wording fails this check.
        assertEquals("Could not find \"LICENSE\" file in assets folder. Please provide one.", ShadowToast.getTextOfLatestToast());
        // Set by the app's fallback when the licence is refused. The default false makes an unset
        // key fail.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("keyDefaultCamera", false));
    }
}
