/*
 * Static builders for the app's alert dialogs, each shown at once. The methods that take a
 * DialogListener pass it the clicked button's DialogInterface code unchanged, so one callback can
 * tell the buttons apart. Only the progress dialog is returned, because it is the only one the
 * caller has to close.
 */
package com.meldatix.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.meldatix.Interfaces.DialogListener;
import com.meldatix.R;

/**
 * The app's dialogs: progress, OK, OK with a listener, Yes / Cancel and OK / Cancel.
 */
public class CustomDialogManager {

    /**
     * Not cancelable, so Back does not close it; the caller must dismiss the returned dialog when
     * its work ends.
     */
    public static Dialog showProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.please_wait));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * A null click listener means OK only closes the dialog.
     */
    public static void showOk_Dialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Passes the Activity on as the Context.
     */
    public static void showOkDialog(Activity activity, String message) {
        showOk_Dialog(activity, message);
    }

    /**
     * Back and outside taps cannot close it, so OK is the only way out and the listener always
     * gets DialogInterface.BUTTON_POSITIVE.
     */
    public static void showOkDialog_(Activity activity, String message, final DialogListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onButtonClicked(which);
                    }
                })
                .show();
    }

    /**
     * The listener runs on Yes only; No just closes the dialog.
     */
    public static void showYesCancelDialog(Activity activity, String message, String yes, String no, final DialogListener listener) {
        // Still cancelable: Back closes it without calling the listener, just as No does.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onButtonClicked(which);
                    }
                })
                .setNegativeButton(no, null)
                .show();
    }

    /**
     * The listener gets DialogInterface.BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel.
     */
    public static void showOkCancelDialog(Activity activity, String message, final DialogListener listener) {
        // One listener serves both buttons; Back closes the dialog without calling it.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onButtonClicked(which);
            }
        };
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .show();
    }
}
