/*
 * Gates Android logging on the build type: printDebug and printError log only when BUILD_TYPE is
 * anything other than "release". debugLongDebugString logs in every build at error level under the
 * tag "TAG", splitting strings longer than 4000 characters into chunks.
 */
package com.belvivio.management;

import android.util.Log;

import com.sygnul.sygnul.BuildConfig;

public class LogManager {

    public static void printDebug(String tag, String msg) {
        if (shouldDebug()) {
            Log.d(tag, msg);
        }
    }

    public static void printError(String tag, String msg) {
        if (shouldDebug()) {
            Log.e(tag, msg);
        }
    }

    public static boolean shouldDebug() {
        String build = BuildConfig.BUILD_TYPE;
        // The check is exact and case-sensitive, so any other build type, such as "debug", enables
        // logging.
        return (! build.equals("release"));
    }

    public static void debugLongDebugString(String debugString) {

        if (debugString.length() > 4000) {
            Log.e("TAG", "sb.length = " + debugString.length());
            // Example: length 9000 gives chunkCount 2, so chunks 0, 1 and 2 cover characters
            // 0–4000, 4000–8000 and 8000–9000.
            int chunkCount = debugString.length()/4000;     // integer division
            for (int i = 0; i <= chunkCount; i++) {
                int max = 4000 * (i + 1);
                if (max >= debugString.length()) {
                    Log.e("TAG", "chunk " + i + " of " + chunkCount + ":" + debugString.substring(4000 * i));
                } else {
                    Log.e("TAG", "chunk " + i + " of " + chunkCount + ":" + debugString.substring(4000 * i, max));
                }
            }
        } else {
            Log.e("TAG", debugString);
        }
    }
}
