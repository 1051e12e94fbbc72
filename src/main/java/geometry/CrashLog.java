/*
 * Sends log lines to Firebase Crash logcat: logInfo writes an info line under a fixed tag, and
 * logStack writes a warning under the given module tag, with up to four caller frames appended.
 */
package geometry;

import android.util.Log;
import com.google.firebase.crash.FirebaseCrash;

public abstract class CrashLog {

    public static void logInfo(String message) {
        FirebaseCrash.logcat(Log.INFO, "user", message);
    }


    public static void logStack(String module, String message) {

            // Append up to four caller frames to the message
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

            message += "-";
            // Starting at index 3 and breaking past 6 keeps frames 3 to 6, four at most.
            for (int i = 3; i < stackTrace.length; i++) {
                if (i > 6) break;
                String fileName = stackTrace[i].getFileName();
                // Drops the last five characters, so "Foo.java" becomes "Foo".
                if (fileName.length() > 5) {
                    int filename2 = fileName.length() - 5;
                    fileName = fileName.substring(0, filename2);
                }
                message += stackTrace[i].getMethodName() + "," + fileName + ":" + stackTrace[i].getLineNumber() + ";";

            }

            FirebaseCrash.logcat(Log.WARN, module, message);

    }




}
