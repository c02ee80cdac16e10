/*
 * Collects the output of a curl transfer. Body bytes accumulate in buffer, and every raw header
 * line is appended to the caller's StringBuilder and logged. Header lines in "name: value" form
 * are also parsed into the headers map.
 */
package com.belvivio.callbacks;

import com.belvivio.management.LogManager;
import com.torvanix.library.Curl;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class CurlCallbacks extends Curl.AbstractCallbacks {
    public Map<String, String> headers = new HashMap<>();
    public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private StringBuilder data;


    public CurlCallbacks(StringBuilder data)
    {
        this.data = data;
    }

    @Override
    public int write(byte [] b) {
        buffer.write(b, 0, b.length);
        // Returning the full length tells curl that every byte was consumed.
        return b.length;
    }
    @Override
    public int xferinfo(long dltotal, long dlnow, long ultotal, long ulnow) {
        // Returning zero lets the transfer continue.
        return 0;
    }
    @Override
    public int header(byte[] b)
    {
        if(b == null)
        {
            LogManager.printDebug("CURL-RESPONSE-HEADER", "null response header");
            return -1;
        }
        String str = new String(b);
        data.append(str);
        LogManager.printDebug("CURL-RESPONSE-HEADER", str);
        // Lines without a "name: value" pair (e.g. the status line) are not stored
        try
        {
            // For "Content-Type: text/html\r\n" the key is "Content-Type" and trim strips the
            // CRLF, leaving "text/html"; a repeated name overwrites the earlier value.
            headers.put(str.split(": ")[0], str.split(": ")[1].trim());
        } catch (Exception e) {}
        return b.length;
    }
    @Override
    public int debug(int infoType, byte[] msg) {
        return 0;
    }
    @Override
    public void lockshare(int data, int access) {
    }
    @Override
    public void unlockshare(int data) {
    }
}
