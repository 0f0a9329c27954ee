/*
 * Sends debug, info and error messages, along with caught exceptions, to Crashlytics. The three
 * message methods differ only in the Log priority they pass.
 */
package ml.usefulappx.tspro.utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logger {

    public static void debug(String tag, String message) {
        Crashlytics.log(Log.DEBUG, tag, message);
    }

    public static void info(String tag, String message) {
        Crashlytics.log(Log.INFO, tag, message);
    }

    public static void error(String tag, String message) {
        Crashlytics.log(Log.ERROR, tag, message);
    }

    public static void recordException(Exception e) {
        // Reports the exception to Crashlytics as a non-fatal event without rethrowing it.
        Crashlytics.logException(e);
    }
}
