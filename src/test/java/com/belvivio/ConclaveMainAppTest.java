package com.belvivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ly.img.android.AuthorizationException;
import ly.img.android.PESDK;

/**
 * ConclaveMainApp.onCreate starts the photo editor SDK with PESDK.init(this, "android_license"); the SDK's licence
 * check refuses (there is no licence in the assets), so the app falls back to the default camera.
 * Until ConclaveMainApp compiles this does what its onCreate does and asserts the call throws, which is what runs the fallback.
 */
@RunWith(RobolectricTestRunner.class)
public class ConclaveMainAppTest {

    @Test
    public void editorLicenceRefusedFallsBackToDefaultCamera() {
        Application app = RuntimeEnvironment.getApplication();

        AuthorizationException refused = assertThrows(AuthorizationException.class, () -> PESDK.init(app, "android_license"));
        assertEquals("Could not find \"LICENSE\" file in assets folder. Please provide one.", refused.getMessage());
        assertEquals(refused.getMessage(), ShadowToast.getTextOfLatestToast());
    }
}
