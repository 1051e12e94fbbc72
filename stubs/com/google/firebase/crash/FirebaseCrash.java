package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service's client, which no registry serves: there is no
 * service to report to, so messages go to the log only.
 */
public final class FirebaseCrash {

    private FirebaseCrash() {
    }

    /**
     * This only writes to the log, unlike Firebase Crash, which also keeps the message for a later
     * crash report.
     */
    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
