package com.quanetro.serialtool.utilities;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.quanetro.serialtool.R;

/**
 * Dialog helpers of the charger and dashboard screens.
 */
public class Utils {

    public static void showAlertMessage(Context context, String title, String button, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, listener).setCancelable(false).create().show();
    }

    public static void showMessageOK(Context context, String button, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(button, listener).setCancelable(false).create().show();
    }

    public static void showMessageOKNo(Context context, String title, String button, String message,
                                       DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, okListener)
                .setNegativeButton(R.string.app_no, noListener).setCancelable(false).create().show();
    }
}
