package com.torvanix.library;

public class Curl {

    //share handle functions (cookies and SSL sessions shared between the easy handles)
    public static native long curl_share_init();
    public static native int curl_share_setopt(long share, int option, AbstractCallbacks callbacks);
    public static native int curl_share_setopt(long share, int option, int value);

    //easy handle functions (one per request); false means the option or the transfer failed
    public static native long curl_init();
    public static native boolean curl_setopt(long curl, int option, long value);
    public static native boolean curl_setopt(long curl, int option, String value);
    public static native boolean curl_setopt(long curl, int option, String[] values);
    public static native boolean curl_setopt(long curl, int option, byte[] value);
    public static native boolean curl_setopt(long curl, int option, AbstractCallbacks callbacks);
    public static native boolean curl_perform(long curl);
    public static native int curl_errno(long curl);
    public static native String curl_error(long curl);
    public static native void curl_cleanup(long curl);

    //information about the last transfer of a handle
    public static native String curl_getinfo(long curl, int info);
    public static native long curl_getinfo_long(long curl, int info);
    public static native String[] curl_getinfo_list(long curl, int info);
    public static native Object[] curl_getinfo_certinfo(long curl, int info);

    // Callbacks of a transfer: libcurl calls them with the response data and for the share handle's locks
    public static abstract class AbstractCallbacks {
        // Body bytes; returning anything but b.length aborts the transfer
        public abstract int write(byte[] b);

        // One raw header line ("\r\n"-terminated, status line included); returning anything but b.length aborts
        public abstract int header(byte[] b);

        // Verbose information (infoType: 0 text, 1 header in, 2 header out, 3 data in, 4 data out)
        public abstract int debug(int infoType, byte[] msg);

        // Transfer progress; a non-zero return aborts the transfer
        public abstract int xferinfo(long dltotal, long dlnow, long ultotal, long ulnow);

        public abstract void lockshare(int data, int access);

        public abstract void unlockshare(int data);
    }
}
