/*
 * Makes sure a CA certificate bundle in the app's files directory matches a fixed MD5 digest,
 * copying it from the packaged assets when it is absent or differs, and records its path in a
 * static field. The constructor does this on the caller's thread, then starts a background thread
 * that loads a fixed list of native libraries. On success it initializes the native components and
 * calls the callback's success method; otherwise it calls the callback's error method.
 */
package com.torvanix.library;

import android.content.Context;

import com.belvivio.callbacks.GenericCallback;
import com.belvivio.management.LogManager;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.ui.primary.SettingsFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class NativeLibraryManager {
    /**
     * Lowercase hex digest compared against the output of getMD5EncryptedString, so it must stay
     * 32 lowercase hex characters.
     */
    public static final String ca_bundleMD5 = "a0852c982bb2d2e053e1d615de81efea";
    private static final String debugTag="NativeLibraryManager";
    /**
     * Set by loadNativeAssets; stays null if neither the passed context nor the activity's app
     * context is available.
     */
    public static String ca_bundle_path;

    public NativeLibraryManager(final Context context, final GenericCallback callback)
    {
        LogManager.printDebug("NativeLibraryManager", "NativeLibraryManager method called");
        loadNativeAssets(context);
        new  Thread(){
            @Override
            public void run() {
                super.run();
                // The callback is invoked from this background thread, not the caller's thread.
                boolean libs_loaded=loadLibraries();
                if(libs_loaded) {
                    CCC.ccc_init(SettingsFragment.getFipsMode(context));
                    NativeJingleClient.Init();
                    callback.triggerCallback();
                }else {
                    callback.error("Failed to load native libraries. This could be due to incompatible architecture or version of android. Please report this to support@vendor.example");
                }
            }
        }.start();
    }

    /**
     * Libraries load in the listed order. The first one that fails to link ends the method with
     * false, and any loaded before it stay loaded.
     */
    public static boolean loadLibraries()
    {
        try {
            System.loadLibrary("crypto_cortex");
            System.loadLibrary("ssl_cortex");
            System.loadLibrary("ccc");
            System.loadLibrary("curl");
            System.loadLibrary("stlport_shared");
            System.loadLibrary("jingle");
            System.loadLibrary("forge-chat");
            return true;
        }catch(UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            return false;
        }
    }
    private void loadNativeAssets(Context context)
    {
        // Uses the passed context, or the activity's app context if none is passed; with neither,
        // nothing is written or set.
        if(context!=null||ConclaveMainActivity.getAppContext()!=null) {
            if (context==null&&ConclaveMainActivity.getAppContext()!=null)
                context = ConclaveMainActivity.getAppContext();
            LogManager.printDebug("NativeLibraryManager", "Loading HTTP Libraries (binaries)");
            File ca_bundle=new File(context.getFilesDir().getPath() + "/ca-bundle.crt");
            if(ca_bundle.exists())
            {
                // Any content difference from the expected digest overwrites the file with the
                // packaged asset.
                if(!getMD5EncryptedString(ca_bundle.getPath()).contentEquals(ca_bundleMD5))
                {
                    LogManager.printDebug("NativeLibraryManager", "ca-bundle.crt does not match. Replacing with new one.");
                    loadGenericAsset(context, "ca-bundle.crt");
                }
            }else
            {
                LogManager.printDebug("NativeLibraryManager", "ca-bundle.crt does not exist, loading");
                loadGenericAsset(context, "ca-bundle.crt");
            }

            // Set whether or not a copy was made in this call.
            ca_bundle_path=context.getFilesDir().getPath() + "/ca-bundle.crt";
        }
    }

    /**
     * Hashes the file in 1024-byte chunks and returns null on any exception.
     */
    private static String getMD5EncryptedString(String filepath) {
        MessageDigest mdEnc;
        FileInputStream fis=null;
        try {
            fis = new FileInputStream(filepath);
        byte[] buffer = new byte[1024];
            mdEnc = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = fis.read(buffer);
                if (numRead > 0)
                    mdEnc.update(buffer, 0, numRead);
            }
            byte [] md5Bytes = mdEnc.digest();
            String returnVal = "";
            for (int i=0; i < md5Bytes.length; i++) {
                // Adding 0x100 always yields three hex digits, so substring(1) keeps two with a
                // leading zero; for example, byte 0x0a gives 266, which is "10a" and becomes "0a".
                returnVal += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
            }
            return returnVal;
        }catch(Exception e)
        {
            //ignored
            return null;
        }finally {
            if(fis!=null) {
                try {
                    fis.close();
                }catch(Exception e)
                {
                    //ignored
                }
            }
        }
    }

    /**
     * Overwrites a file of the same name in the files directory. Any failure is rethrown
     * unchecked, so it propagates out of the constructor.
     */
    private void loadGenericAsset(Context context, String assetFileName)
    {
        try {
            InputStream is = context.getAssets().open(assetFileName);
            int size=is.available();
            byte[] buffer=new byte[size];
            is.read(buffer);
            is.close();
            FileOutputStream fos = new FileOutputStream(
                    new File(context.getFilesDir().getPath()+"/"+assetFileName));
            fos.write(buffer);
            fos.close();
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
}
