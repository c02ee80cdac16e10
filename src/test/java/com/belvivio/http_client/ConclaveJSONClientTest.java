package com.belvivio.http_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Request bodies as every API class builds them: bytes go out as base64 (no wrap), a null string as "". */
@RunWith(RobolectricTestRunner.class)
public class ConclaveJSONClientTest {

    @Test
    public void buildsRequestBodiesTheWayTheServerReadsThem() throws Exception {
        ConclaveJSONClient client = new ConclaveJSONClient();
        byte[] key = new byte[64];
        for (int i = 0; i < key.length; i++) key[i] = (byte) (i * 7);
        client.buildJSONObject("blob_key", key);
        client.buildJSONObject("email", (String) null);
        client.buildJSONObject("missing", (byte[]) null);

        JSONObject body = ConclaveJSONClient.createJSONObject(client.getJSONObject().toString());
        assertEquals(java.util.Base64.getEncoder().encodeToString(key), body.getString("blob_key"));
        assertEquals("", body.getString("email"));
        assertFalse(body.has("missing"));
        assertNull(ConclaveJSONClient.createJSONObject("not json"));
    }
}
