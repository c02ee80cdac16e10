package com.belvivio.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvivio.Accounts;
import com.belvivio.key_operations.KeyManager;
import com.torvanix.library.CCC;

import java.util.Base64;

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

    /** A challenge-response endpoint's WWW-Authenticate challenge comes back signed by this device's key. */
    @Test
    public void theChallengeResponseHeaderIsSignedWithTheDeviceKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[][] made = Accounts.offlineKeys("a long password");
        KeyManager.setDeviceKeys(context, made[4], made[5], made[7], made[6], made[8], made[9],
                CCC.ccc_decrypt_passwordkey(made[8], "a long password"), CCC.ccc_decrypt_passwordkey(made[9], "a long password"),
                new String(made[0]), new String(made[1]), new String(made[3]), new String(made[2]), "ann");

        String challenge = Base64.getEncoder().encodeToString("server challenge".getBytes());
        String header = MiscUtils.buildCryptCRHeader("CryptCR challenge=" + challenge, "u1");
        String prefix = "Authorization: CryptCR user=u1, challenge=" + challenge + ", signature=";
        assertTrue(header.startsWith(prefix));

        assertTrue(Accounts.verifies(made[2], "server challenge".getBytes(), Base64.getDecoder().decode(header.substring(prefix.length()))));
        assertEquals("", MiscUtils.buildCryptCRHeader("Basic realm=conclave", "u1"));
    }
}
