package com.belvivio.utilities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiscUtilsTest {

    /**
     * Contact sync prefixes numbers without "+" with the dialling code of the user's country: the branch no screen test
     * takes (SmsModeTest's numbers have their "+"), and its unknown region.
     */
    @Test
    public void countryCodeIsTheDiallingPrefixOfTheRegion() {
        Context context = RuntimeEnvironment.getApplication();
        // Region codes are matched in either case, so both "us" and "GB" resolve.
        assertEquals("+1", MiscUtils.getCountryCode(context, "us"));
        assertEquals("+44", MiscUtils.getCountryCode(context, "GB"));
        // An unknown region gives an empty prefix instead of throwing.
        assertEquals("", MiscUtils.getCountryCode(context, "zz"));
    }
}
