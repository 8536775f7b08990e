package com.quanetro.serialtool.utilities;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.quanetro.serialtool.R;
import com.quanetro.serialtool.models.TempLimit;

import java.util.ArrayList;

/**
 * Dialog helpers of the charger and dashboard screens, and the checks of the charger's
 * temperature-limit rows. Each check returns the index of the first row that fails it, or -1.
 */
public class Utils {

    /** The temperature limits, in degrees C. */
    public static final int MIN_TEMP = 1, MAX_TEMP = 99;
    /** The currents the charger can be set to, in A (as for the charging current). */
    public static final int MIN_CURRENT = 7, MAX_CURRENT = 32;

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

    /** A temperature holding anything but digits (a leading minus is left to the negative check). */
    public static int compareCharacterTemp(ArrayList<TempLimit> tempLimits) {
        for (int i = 0; i < tempLimits.size(); i++) {
            if (!tempLimits.get(i).getTemp().matches("-?\\d*")) {
                return i;
            }
        }
        return -1;
    }

    public static int compareCharacterCurrent(ArrayList<TempLimit> tempLimits) {
        for (int i = 0; i < tempLimits.size(); i++) {
            if (!tempLimits.get(i).getCurrent().matches("-?\\d*")) {
                return i;
            }
        }
        return -1;
    }

    public static int compareNegativeTemp(ArrayList<TempLimit> tempLimits) {
        for (int i = 0; i < tempLimits.size(); i++) {
            if (tempLimits.get(i).getTemp().startsWith("-")) {
                return i;
            }
        }
        return -1;
    }

    public static int compareNegativeCurrent(ArrayList<TempLimit> tempLimits) {
        for (int i = 0; i < tempLimits.size(); i++) {
            if (tempLimits.get(i).getCurrent().startsWith("-")) {
                return i;
            }
        }
        return -1;
    }

    /** Each temperature lies in MIN_TEMP..MAX_TEMP and is above the one in the row before. */
    public static int compareTempValues(ArrayList<TempLimit> tempLimits) {
        for (int i = 0; i < tempLimits.size(); i++) {
            // Longer than two digits is out of range, and too long to parse safely.
            if (tempLimits.get(i).getTemp().isEmpty() || tempLimits.get(i).getTemp().length() > 2) {
                return i;
            }
            int temp = Integer.parseInt(tempLimits.get(i).getTemp());
            if (temp < MIN_TEMP || temp > MAX_TEMP
                    || (i > 0 && temp <= Integer.parseInt(tempLimits.get(i - 1).getTemp()))) {
                return i;
            }
        }
        return -1;
    }

    /** Each current lies in MIN_CURRENT..MAX_CURRENT and is not above the one in the row before. */
    public static int compareCurrentValues(ArrayList<TempLimit> tempLimits) {
        for (int i = 0; i < tempLimits.size(); i++) {
            if (tempLimits.get(i).getCurrent().isEmpty() || tempLimits.get(i).getCurrent().length() > 2) {
                return i;
            }
            int current = Integer.parseInt(tempLimits.get(i).getCurrent());
            if (current < MIN_CURRENT || current > MAX_CURRENT
                    || (i > 0 && current > Integer.parseInt(tempLimits.get(i - 1).getCurrent()))) {
                return i;
            }
        }
        return -1;
    }
}
