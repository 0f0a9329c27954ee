/*
 * Stand-in for the RateThisApp library, which no package registry serves. It keeps the install
 * date and counts launches in SharedPreferences, and once both figures of its Config are reached
 * it shows a dialog asking for a rating; "Rate now" opens the app's store page, "No, thanks"
 * stops the prompt for good and "Later" starts the count again.
 */
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class RateThisApp {

    private static final String PREFS = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    private static Config config = new Config(7, 10);

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    /**
     * Call on each launch: stores the install date the first time and counts the launch.
     */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    private static boolean shouldShowRateDialog(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        long installedFor = System.currentTimeMillis() - prefs.getLong(KEY_INSTALL_DATE, 0);
        return prefs.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes
                && installedFor >= TimeUnit.DAYS.toMillis(config.installDays);
    }

    public static boolean showRateDialogIfNeeded(Context context) {
        if (shouldShowRateDialog(context)) {
            showRateDialog(context);
            return true;
        }
        return false;
    }

    private static void showRateDialog(final Context context) {
        // Title, message and button labels are fixed English text here; the library takes them
        // from its own string resources, which it ships translated.
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String id = context.getPackageName();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                        }
                        optOut(context);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(context).edit()
                                .putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
                                .putInt(KEY_LAUNCH_TIMES, 0)
                                .apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        optOut(context);
                    }
                })
                .show();
    }

    private static void optOut(Context context) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }
}
