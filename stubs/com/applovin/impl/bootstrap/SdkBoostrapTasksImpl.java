// Stand-in for the AppLovin SDK's SdkBoostrapTasksImpl (sic): the helper the app's
// UpdateCheckThread calls (log, logError, saveWithChecksum). checkForUpdates starts that thread
// unless the time it stored as "NextAutoupdateTime" has not come yet.
package com.applovin.impl.bootstrap;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SdkBoostrapTasksImpl {
    private static final String TAG = "AppLovinSdkBootstrap";

    private final Context context;

    public SdkBoostrapTasksImpl(Context context) {
        this.context = context;
    }

    /** Starts an UpdateCheckThread, unless the last check set a later time for the next one. */
    public void checkForUpdates() {
        long next = context.getSharedPreferences("applovin.sdk.boostrap", Context.MODE_PRIVATE)
                .getLong("NextAutoupdateTime", 0L);
        if (System.currentTimeMillis() < next) {
            log("Next update check is at " + next + ", skipped");
            return;
        }
        new UpdateCheckThread(this, context).start();
    }

    void log(String message) {
        Log.d(TAG, message);
    }

    void logError(String message, Throwable th) {
        Log.e(TAG, message, th);
    }

    /**
     * Copies the stream into file (creating its folder) and returns the SHA-1 of the bytes
     * written as lower-case hex. The stream is left open for the caller to close.
     */
    static String saveWithChecksum(InputStream in, File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-1 not available", e);
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
