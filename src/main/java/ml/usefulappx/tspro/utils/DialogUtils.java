/*
 * Static helpers that each build an AlertDialog from string resources and show it on the given
 * context, so the context must be able to host a dialog. Two dialogs send the user to an app-store
 * search. The EULA dialog saves acceptance and then opens the disclaimer, or ends the app if
 * refused. The exception dialog offers an email report, and the connectivity dialog only informs.
 * Every dialog is non-cancelable, so it closes only through one of its buttons.
 */
package ml.usefulappx.tspro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import ml.usefulappx.tspro.R;

public class DialogUtils {

    /**
     * Log tag, which is the class's simple name.
     */
    private static String logTag = DialogUtils.class.getSimpleName();

    public static void showInstallBittorrentDialog(final Context context) {
        Logger.debug(logTag, "InstallBittorrentApp()");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_bt_title);
        builder.setMessage(R.string.dialog_bt_message);

        builder.setPositiveButton(R.string.dialog_bt_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(logTag, "InstallBittorrentApp(): setPositiveButton()");
                try {
                    // The market: scheme opens a store app. If no activity handles it, the
                    // exception is logged and recorded and the web store search opens instead. A
                    // missing handler there too throws out of the click listener.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=bittorrent")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    Logger.error(logTag, anfe.getMessage());
                    Logger.recordException(anfe);
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=bittorrent&c=apps")));
                }
            }
        });

        // The negative button only logs, and the dialog closes by itself.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(logTag, "InstallBittorrentApp(): setNegativeButton()");
            }
        });
        // Back presses and outside taps do not dismiss the dialog, so the user has to pick a
        // button.
        builder.setCancelable(false);
        builder.show();
    }

    public static void showInstallGalleryDialog(final Context context) {
        Logger.debug(logTag, "InstallGalleryApp()");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_img_title);
        builder.setMessage(R.string.dialog_img_message);

        builder.setPositiveButton(R.string.dialog_img_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(logTag, "InstallGalleryApp(): setPositiveButton()");
                try {
                    // Same store-app-then-web fallback as the BitTorrent dialog, with an image
                    // viewer query.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=image viewer")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    Logger.error(logTag, anfe.getMessage());
                    Logger.recordException(anfe);
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=image viewer&c=apps")));
                }
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(logTag, "InstallGalleryApp(): setNegativeButton()");
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Shows the EULA, and only acceptance leads on to the disclaimer dialog.
     */
    public static void showEulaDialog(final Context context) {
        Logger.debug(logTag, "Eula()");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_eula_title);
        builder.setMessage(R.string.dialog_eula_message);

        builder.setPositiveButton(R.string.dialog_eula_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(logTag, "Eula(): setPositiveButton()");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                // Acceptance is stored as the int 1 under pref_eula_key, and apply writes it in
                // the background.
                editor.putInt(context.getString(R.string.pref_eula_key), 1);
                editor.apply();

                // The disclaimer is chained here, so it appears only after acceptance.
                showDisclaimerDialog(context);
            }
        });

        builder.setNegativeButton(R.string.dialog_eula_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(logTag, "Eula(): setNegativeButton()");
                ((Activity) context).moveTaskToBack(true);
                // Refusing moves the task to the back and then ends the process. The cast above
                // requires the context to be an Activity, and any other context throws
                // ClassCastException.
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Private, so it is reached only through acceptance in showEulaDialog.
     */
    private static void showDisclaimerDialog(final Context context) {
        Logger.debug(logTag, "Disclaimer()");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_disclaimer_title);
        builder.setMessage(R.string.dialog_disclaimer_message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(logTag, "Disclaimer(): setPositiveButton()");
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    public static void showExceptionDialog(final Context context) {
        Logger.debug(logTag, "ExceptionOccurred()");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_exception_title);
        builder.setMessage(R.string.dialog_exception_message);

        builder.setPositiveButton(R.string.dialog_exception_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(logTag, "ExceptionOccurred(): setPositiveButton()");
                // Sends a report email with the subject from resources and an empty body.
                EmailUtils.sendEmail(context.getString(R.string.report_email_subject), "", context);
            }
        });

        builder.setNegativeButton(R.string.dialog_exception_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(logTag, "ExceptionOccurred(): setNegativeButton()");
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Has a single button that only logs.
     */
    public static void showConnectivityDialog(final Context context) {
        Logger.debug(logTag, "ConnectivityIssues()");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_connectivity_title);
        builder.setMessage(R.string.dialog_connectivity_message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug(logTag, "ConnectivityIssues(): setPositiveButton()");
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
}
