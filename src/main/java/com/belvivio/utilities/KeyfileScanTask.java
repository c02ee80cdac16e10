/*
 * Runs as an AsyncTask that takes name parts and returns a Result. The constructor captures the
 * internal files directory and whether external-storage read permission is held at that moment.
 * doInBackground then walks the internal directory, and optionally the external one, through the
 * recursive scan, which adds every matching file to one shared list. The Result reports whether
 * the walk finished without a SecurityException, together with whatever was collected.
 */
package com.belvivio.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.belvivio.management.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks for key files: files whose names contain one of the given name parts (e.g. "keybackup"), in the app's
 * internal storage and, for a full system scan with the permission to read it, in the external storage.
 */
public class KeyfileScanTask extends AsyncTask<String, Void, KeyfileScanTask.Result> {

    private static final String DEBUG_TAG = "KeyfileScanTask";

    /**
     * success is false only when a SecurityException stopped the walk; files still holds the
     * matches found before that point.
     */
    public static class Result {
        public boolean success;
        public List<File> files;

        public Result(boolean success, List<File> files) {
            this.success = success;
            this.files = files;
        }
    }

    private final File internalStorage;
    private final boolean fullSystemScan;
    private final boolean externalStorageReadable;

    /**
     * The permission is checked once, here, so granting it after the task is built does not widen
     * this task's scan.
     */
    public KeyfileScanTask(Context context, boolean fullSystemScan) {
        this.internalStorage = context.getFilesDir();
        this.fullSystemScan = fullSystemScan;
        this.externalStorageReadable = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected Result doInBackground(String... nameParts) {
        List<File> files = new ArrayList<>();
        try {
            scan(internalStorage, nameParts, files);
            // External storage is scanned only when a full scan was asked for, the permission was
            // held and the storage is mounted; if any of these fails, that storage is skipped and
            // the result still counts as a success.
            if (fullSystemScan && externalStorageReadable
                    && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                scan(Environment.getExternalStorageDirectory(), nameParts, files);
            }
        } catch (SecurityException e) {
            LogManager.printError(DEBUG_TAG, "Unable to scan for key files: " + e);
            return new Result(false, files);
        }
        LogManager.printDebug(DEBUG_TAG, "Found " + files.size() + " possible key files");
        return new Result(true, files);
    }

    private void scan(File directory, String[] nameParts, List<File> files) {
        // listFiles returns null for an unreadable path or a non-directory, so such branches are
        // skipped quietly.
        File[] children = directory.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory()) {
                scan(child, nameParts, files);
            } else {
                // Both sides are lower-cased with Locale.US, so "KeyBackup.dat" matches
                // "keybackup" whatever the device locale; the break adds each file once even when
                // several parts match.
                String name = child.getName().toLowerCase(Locale.US);
                for (String namePart : nameParts) {
                    if (name.contains(namePart.toLowerCase(Locale.US))) {
                        files.add(child);
                        break;
                    }
                }
            }
        }
    }
}
