package com.belvivio.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {

    /** isEmpty guards optional server values; suid = base64 (no wrap) of SHA-256 over the device cert. */
    @Test
    public void emptinessAndTheSuidHash() {
        assertTrue(MiscUtils.isEmpty(null));
        assertTrue(MiscUtils.isEmpty(""));
        assertFalse(MiscUtils.isEmpty(" x"));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", MiscUtils.sha256Base64("abc"));
    }

    /** Contact sync prefixes numbers without "+" with the dialling code of the user's country. */
    @Test
    public void countryCodeIsTheDiallingPrefixOfTheRegion() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("+1", MiscUtils.getCountryCode(context, "us"));
        assertEquals("+44", MiscUtils.getCountryCode(context, "GB"));
        assertEquals("", MiscUtils.getCountryCode(context, "zz"));
    }
}
