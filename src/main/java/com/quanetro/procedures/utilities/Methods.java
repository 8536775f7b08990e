/*
 * Static helpers shared across the app: popup dialogs, reverse geocoding, job card files in
 * internal storage, .NET tick conversions, FTP directory creation, sentence formatting, video
 * compression and upload option lookup. Each popup method keeps its window in its own static
 * field, so a new call dismisses the earlier window of that kind, and showPopUpFull also checks
 * the isShown flag before it opens anything. Job cards pass through writeToFiles or writeToFile,
 * which stamp them with the user id, current time in ticks and stored coordinates from
 * Preferences, serialize them with Gson and hand the text to writeToFile(Context, String, String).
 * When the job card database preference is on, readFromFiles marks the matching database rows
 * active and writeToFiles marks them inactive.
 */
package com.quanetro.procedures.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import co.quanetro.apputils.Preferences;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.R;
import com.quanetro.procedures.managers.WebHookManager;
import com.quanetro.procedures.models.JobCard;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPClient;

public class Methods {
    /**
     * True from the moment showPopUpFull starts building its window until one of that window's
     * click handlers runs, or until building the window fails. While it is true, further
     * showPopUpFull calls do nothing.
     */
    private static boolean isShown = false;
    /**
     * Each field holds the last window opened by one show method, so that method can dismiss it
     * before it opens a replacement and only one window of each kind is on screen.
     */
    private static PopupWindow successRetryPopup, mPopupWindow, mFullPopupWindow, errorPopup;
    /**
     * Returns false for null. Any other input must match Android's EMAIL_ADDRESS pattern in full.
     * An exception from the matcher is logged and also gives false.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        else {
            try {
                return Patterns.EMAIL_ADDRESS.matcher(target).matches();
            } catch (Exception e) {
                Log.e("email exception", e.toString());
            }
        }
        return false;
    }

    /**
     * Shows a wrap-content popup centred over parent. The success icon appears when hideImage is
     * true and the close icon when it is false. A null activity does nothing. Any exception,
     * including unboxing a null hideImage, is swallowed, so a failure simply shows no popup.
     */
    public static void showPopUp(Context activity, final RetryListener retryListener, String message,
                                 Boolean hideImage, RelativeLayout parent) {
        if (activity != null) {
            try {
                // Dismisses the previous popup of this kind so two of them are never stacked.
                if (successRetryPopup != null) {
                    successRetryPopup.dismiss();
                }
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.popup_error_item, null);
                RelativeLayout popButton = layout.findViewById(R.id.btnDismiss);
                RelativeLayout popLayouts = layout.findViewById(R.id.layoutPop);
                ImageView image = layout.findViewById(R.id.image);
                TextViewNormal desc = layout.findViewById(R.id.txtDesc);
                desc.setText(message);
                if (hideImage) {
                    image.setImageResource(R.drawable.success_ic);
                } else {
                    image.setImageResource(R.drawable.close_ic);
                }
                // The click handler below reads the static field at tap time, so it dismisses
                // whatever window the field holds when the button is pressed.
                successRetryPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                popButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Here the retry callback runs before the dismiss. The full-screen
                        // variants dismiss first and call back afterwards.
                        retryListener.onClickRetry();
                        successRetryPopup.dismiss();
                    }
                });
                // Consume taps on the popup body so they do nothing
                popLayouts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // setElevation exists only from API 21, so older devices show the popup without a
                // shadow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    successRetryPopup.setElevation(5.0f);
                }
                // showAtLocation needs parent to be attached to a window. If it is not, the
                // exception is swallowed by the catch below.
                successRetryPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Full-screen version of showPopUp. The button dismisses the window and then calls retry.
     * Tapping the popup body only dismisses it. The isShown flag blocks a second window while one
     * is open, even when that call has a different message.
     */
    public static void showPopUpFull(Context activity, final RetryListener retryListener, String message, Boolean hideImage, RelativeLayout parent) {
        try {
            if (activity != null && !isShown) {
                if (mFullPopupWindow != null) {
                    mFullPopupWindow.dismiss();
                }
                // The flag is set before inflation. If anything below throws, the catch clears
                // it again so later calls are not blocked.
                isShown = true;
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.popup_error_item_full, null);
                RelativeLayout popButton = layout.findViewById(R.id.btnDismiss);
                RelativeLayout popLayouts = layout.findViewById(R.id.layoutPop);
                ImageView image = layout.findViewById(R.id.image);
                TextViewNormal desc = layout.findViewById(R.id.txtDesc);
                desc.setText(message);
                if (hideImage) {
                    image.setImageResource(R.drawable.success_ic);
                } else {
                    image.setImageResource(R.drawable.close_ic);
                }
                mFullPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                popButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the flag before dismissing so the next showPopUpFull call can
                        // open a window.
                        isShown = false;
                        mFullPopupWindow.dismiss();
                        retryListener.onClickRetry();
                    }
                });
                popLayouts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isShown = false;
                        mFullPopupWindow.dismiss();
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mFullPopupWindow.setElevation(5.0f);
                }
                // Gives the window a transparent background drawable and turns off outside
                // touches, so only the handlers in the layout close it.
                mFullPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mFullPopupWindow.setOutsideTouchable(false);
                mFullPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
            }
        } catch (Exception e) {
            isShown = false;
        }
    }

    /**
     * Uses the same full-screen layout as showPopUpFull but relabels the button with the dismiss
     * string. It keeps its window in mPopupWindow and has no isShown check, so each call replaces
     * the previous window.
     */
    public static void showPopUpDismiss(Context activity, final RetryListener retryListener, String title, Boolean hideImage, RelativeLayout parent) {
        if (activity != null) {
            try {
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.popup_error_item_full, null);
                RelativeLayout popButton = layout.findViewById(R.id.btnDismiss);
                RelativeLayout popLayouts = layout.findViewById(R.id.layoutPop);
                ImageView image = layout.findViewById(R.id.image);
                TextViewNormal desc = layout.findViewById(R.id.txtDesc);
                TextViewNormal btn = layout.findViewById(R.id.txtButton);
                // getString on the Context resolves the label in the current locale.
                btn.setText(activity.getString(R.string.dismiss));
                desc.setText(title);
                if (hideImage) {
                    image.setImageResource(R.drawable.success_ic);
                } else {
                    image.setImageResource(R.drawable.close_ic);
                }
                mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                popButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();
                        retryListener.onClickRetry();
                    }
                });
                popLayouts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPopupWindow.dismiss();
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mPopupWindow.setElevation(5.0f);
                }
                mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mPopupWindow.setOutsideTouchable(false);
                mPopupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reuses the incomplete-submission layout in its "oops" form. The edit section and the
     * incomplete section are hidden, the text section and oops section are shown, and only the
     * first description line carries the message. There is no callback: a tap on the oops layout
     * just dismisses the window.
     */
    public static void showErrorPopup(Context activity, String message, RelativeLayout parent) {
        if (activity != null) {
            try {
                if (errorPopup != null) {
                    errorPopup.dismiss();
                }

                LayoutInflater inflater = (LayoutInflater) activity
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.layout_incomplete_submission, null);
                // pop_background and oops_layout below both look up R.id.oops_layout, so the
                // dismiss listener sits on the same view that is made visible further down.
                LinearLayout pop_background = layout.findViewById(R.id.oops_layout);
                TextViewNormal popup_title = layout.findViewById(R.id.pop_title);
                LinearLayout edit_linear_layout = layout.findViewById(R.id.pop_customer_edit_linear);
                edit_linear_layout.setVisibility(View.GONE);
                LinearLayout text_view_layout = layout.findViewById(R.id.pop_text_view_layout);
                text_view_layout.setVisibility(View.VISIBLE);

                ImageView pop_image = layout.findViewById(R.id.pop_image);
                TextViewNormal pop_desc_1 = layout.findViewById(R.id.pop_desc_1);
                TextViewNormal pop_desc_2 = layout.findViewById(R.id.pop_desc_2);

                LinearLayout oops_layout = layout.findViewById(R.id.oops_layout);
                LinearLayout incomplete_layout = layout.findViewById(R.id.incomplete_layout);

                oops_layout.setVisibility(View.VISIBLE);
                incomplete_layout.setVisibility(View.GONE);

                popup_title.setText(R.string.proc_oops);
                pop_image.setImageResource(R.drawable.ic_oops);
                // The second description line is hidden because this popup shows only one message.
                pop_desc_2.setVisibility(View.GONE);
                pop_desc_1.setText(message);

                errorPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                pop_background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorPopup.dismiss();
                    }
                });
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    errorPopup.setElevation(5.0f);
                }
                errorPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                errorPopup.setOutsideTouchable(false);
                errorPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reverse-geocodes one result and returns up to its first two address lines. The result is
     * null when neither line exists, when the geocoder returns no results (get(0) throws and the
     * catch handles it), when a coordinate is null, or when the geocoder throws.
     */
    public static List<String> getAddress(Context context, Double bestlat,
                                          Double bestlng) {
        List<String> addr = null;
        try {
            Geocoder coder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = coder.getFromLocation(bestlat,
                    bestlng, 1);
            List<String> loaded_addresses = new ArrayList<>();
            if (addresses.get(0).getAddressLine(0) != null) {
                loaded_addresses.add(addresses.get(0).getAddressLine(0));
            }
            if (addresses.get(0).getAddressLine(1) != null) {
                loaded_addresses.add(addresses.get(0).getAddressLine(1));
            }

            // An empty list becomes null, so callers test for null only and never for an empty
            // list.
            if (loaded_addresses.size() != 0) {
                addr = loaded_addresses;
            }
        } catch (Exception e) {
            e.printStackTrace();
            addr = null;
        }
        return addr;
    }

    /**
     * Resolves the permission activity by class name at runtime and starts it with a
     * right-in/left-out transition. If that class is not on the classpath, the stack trace is
     * printed and nothing starts.
     */
    public static void gotoPermissionScreen(Activity activity) {
        try {
            Class<?> aClass = Class.forName("com.quanetro.serialtool.activities.PermissionActivity");
            Intent intent = new Intent(activity, aClass);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Stamps the card, deactivates its database rows and writes it. The stored user id must parse
     * as an int, and the stored lat/lng must parse as doubles. A parse failure or a null lat/lng
     * throws straight to the caller, because none of these steps are inside a try.
     */
    public static void writeToFiles(Context context, String filename, JobCard card) {
        if (Preferences.getUserId(context) != null) {
            card.setUserId(Integer.parseInt(Preferences.getUserId(context)));
        }
        // Stores the time as .NET ticks, for example 1000 ms after the epoch becomes
        // 621355968010000000.
        card.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
        card.setLat(Double.parseDouble(Preferences.getLat(context)));
        card.setLong(Double.parseDouble(Preferences.getLng(context)));
        // Mark the stored db entries for this job card as inactive
        if (Preferences.getJobCardDb(context)) {
            // The query compares the file_Name column with the card id as a string, and every
            // matching row is marked inactive and saved.
            List<MyJobCards> cardList = MyJobCards.find(MyJobCards.class, "file_Name = ?", String.valueOf(card.getId()));
            if (cardList != null && cardList.size() > 0) {
                for (int i = 0; i < cardList.size(); i++) {
                    cardList.get(i).dateUpdated = System.currentTimeMillis();
                    cardList.get(i).isActive = false;
                    cardList.get(i).save();
                }
            }
        }

        // Plain Gson leaves out null fields. getFile(Context, String, JobCard) uses
        // serializeNulls, so null fields appear there.
        String jsonSting = new Gson().toJson(card);
        writeToFile(context, filename, jsonSting);
    }
    /**
     * Same stamping and writing as writeToFiles, but without the database update, and with the
     * same uncaught parse failures.
     */
    public static void writeToFile(Context context, String filename, JobCard card) {
        if (Preferences.getUserId(context) != null) {
            card.setUserId(Integer.parseInt(Preferences.getUserId(context)));
        }
        card.setDateTime(Methods.fromMilliTo(System.currentTimeMillis()));
        card.setLat(Double.parseDouble(Preferences.getLat(context)));
        card.setLong(Double.parseDouble(Preferences.getLng(context)));
        String jsonSting = new Gson().toJson(card);
        writeToFile(context, filename, jsonSting);
    }
    /**
     * MODE_PRIVATE replaces any existing file of that name in the app's files directory. The name
     * must not contain a path separator, or openFileOutput throws. A failure is reported to the
     * webhook together with the filename and the full content.
     */
    public static void writeToFile(Context context, String filename, String content) {
        File dir = new File(context.getFilesDir(), filename);
        try {
            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            //write file
            outputStream.write(content.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            WebHookManager.sendMessageToWebhook(" filename " + filename + " content " + content, "JObcard writing failed ", Preferences.getUserName(context), "", "", "");
        }
    }

    /**
     * Writes the same way as writeToFile. It returns the File for the written path on success and
     * null on any failure.
     */
    public static File writeToHtmlFile(Context context, String filename, String content) {
        File dir = new File(context.getFilesDir(), filename);
        try {
            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            //write file
            outputStream.write(content.getBytes());
            outputStream.close();
            return dir;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Serializes the card with nulls kept, logs the JSON and writes it. The File is created before
     * the write, so it is returned even if writing fails. It is null only when building the path
     * itself throws.
     */
    public static File getFile(Context context, String filename, JobCard card) {
        File dir = null;
        try {
            dir = new File(context.getFilesDir(), filename);
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .create();
            String jsonSting = gson.toJson(card);
            Log.i("MyJOBCard :", jsonSting);
            FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            //write file
            outputStream.write(jsonSting.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dir;
    }

    /**
     * Reactivates the filename's database rows when the preference is on, then reads the file. A
     * missing or unreadable file gives an empty string, unlike readFromFile, which returns null.
     */
    public static String readFromFiles(Context context, String filename) {
        if (Preferences.getJobCardDb(context)) {
            List<MyJobCards> cardList = MyJobCards.find(MyJobCards.class, "file_Name = ?", filename);
            if (cardList != null && cardList.size() > 0) {
                for (int i = 0; i < cardList.size(); i++) {
                    cardList.get(i).isActive = true;
                    cardList.get(i).save();
                }
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        try {
            FileInputStream fileInputStream = context.openFileInput(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            // readLine strips the line terminators, including \r\n. Each line is re-joined with
            // '\n', so the result always ends with a newline even when the file did not.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
            bufferedReader.close();
            inputStreamReader.close();
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * Only builds the path in the files directory. It neither creates the file nor checks that it
     * exists.
     */
    public static File getFile(Context context, String filename) {
        File dir = new File(context.getFilesDir(), filename);
        return dir;
    }

    /**
     * Deletes the file only if it exists. The boolean result of delete is ignored, so a failed
     * delete goes unnoticed.
     */
    public static void deleteFile(Context context, String filename) {
        File dir = new File(context.getFilesDir(), filename);
        if (dir.exists()) {
            dir.delete();
        }
    }
    /**
     * Returns null on any read failure, so a missing file (null) can be told apart from an empty
     * file ("").
     */
    public static String readFromFile(Context context, String filename) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            FileInputStream fileInputStream = context.openFileInput(filename);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
            bufferedReader.close();
            inputStreamReader.close();
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return stringBuilder.toString();
    }

    /**
     * Converts a Date to .NET ticks: 100-nanosecond units counted from 0001-01-01, where
     * 621355968000000000 is the tick count at the Unix epoch. One millisecond is 10000 ticks, so
     * the epoch itself maps to 621355968000000000.
     */
    public static long fromDateTo(Date dateTime) {
        long windowsTicks = 621355968000000000L;
        long unixEpoch = dateTime.getTime();
        long ticks = (unixEpoch * 10000) + windowsTicks;
        return ticks;
    }

    /**
     * Inverse of fromDateTo. Integer division drops sub-millisecond ticks, so 621355968000012345
     * becomes a Date one millisecond after the epoch.
     */
    public static Date fromDotNetTicks(long ticks) {
        long windowsTicks = 621355968000000000L;
        long unixEpoch = (ticks - windowsTicks) / 10000;
        return new Date(unixEpoch);
    }

    /**
     * Same formula as fromDateTo, applied to a raw millisecond count instead of a Date.
     */
    public static long fromMilliTo(long dateTime) {
        long windowsTicks = 621355968000000000L;
        long unixEpoch = dateTime;
        long ticks = (unixEpoch * 10000) + windowsTicks;
        return ticks;
    }

    /**
     * Walks the path one segment at a time from the FTP client's current working directory. It
     * enters each segment, or creates it first and then enters it. Afterwards the working
     * directory is the deepest segment reached. It returns false at the first segment it cannot
     * create, leaving the client in the last directory it entered. IOExceptions propagate to the
     * caller.
     */
    public static boolean makeDirectories(FTPClient ftpClient, String dirPath) throws IOException {

        String[] pathElements = dirPath.split("/");
        // "/".split("/") gives an empty array, so that path returns true without any FTP call. For
        // "a/b" with only a present, it enters a, creates b and enters it.
        if (pathElements.length > 0) {
            for (String singleDir : pathElements) {
                boolean existed = ftpClient.changeWorkingDirectory(singleDir);
                if (!existed) {
                    boolean created = ftpClient.makeDirectory(singleDir);
                    if (created) {
                        ftpClient.changeWorkingDirectory(singleDir);
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Callback for a fragment's continue action and for description text edits. It extends
     * Serializable.
     */
    public interface FragmentActionListener extends Serializable {
        void onContinueClicked();

        void onDescriptionChange(String description);
    }

    /**
     * Callback for a fragment's submit, item selection and back actions.
     */
    public interface FragmentActionTwoListener extends Serializable {
        void onSubmitClicked(boolean flag);

        void onItemClicked(String item, int position);

        void onBackClicked();
    }

    /**
     * Callback for a fragment's continue and back actions and for setting its header text.
     */
    public interface FragmentActionThreeListener extends Serializable {
        void onContinueClicked();

        void onBackClicked();

        void onHeaderSet(String text);
    }

    /**
     * Passed to the popup methods. showPopUp calls it before dismissing, while showPopUpFull and
     * showPopUpDismiss call it after.
     */
    public interface RetryListener {
        void onClickRetry();
    }

    /**
     * Trims the text and capitalizes its first letter. When it contains "." and splitting on ". "
     * gives more than one piece, each non-empty piece is trimmed, capitalized and followed by ".
     * ". For example, "hello. world" becomes "Hello. World. ". "a.b" has no ". " separator, so it
     * only gets its capital letter.
     */
    public static String getStringFormatA(String string) {
        string = string.trim();
        string = setFirstLetterCapital(string);

        String concatDesc = "";
        if (string.contains(".")) {
            // The regex escapes the dot and needs a following space. Empty pieces, as in "x. . y",
            // are skipped when the text is rebuilt.
            String tempDesc[] = string.split("\\. ");

            if (tempDesc.length > 1) {
                for (int i = 0; i < tempDesc.length; i++) {
                    if (tempDesc[i] != null && !tempDesc[i].isEmpty()) {
                        tempDesc[i] = tempDesc[i].trim();
                        tempDesc[i] = setFirstLetterCapital(tempDesc[i]);
                        concatDesc = concatDesc.concat(tempDesc[i] + ". ");
                    }
                }
            }
        }

        // Without a multi-piece split, concatDesc stays empty and the trimmed, capitalized input
        // is returned unchanged.
        if (!concatDesc.equalsIgnoreCase("")) {
            string = concatDesc;
        }
        return string;
    }

    /**
     * Uppercases only the first character, using the default locale. An empty string is returned
     * as is, and a null string throws.
     */
    private static String setFirstLetterCapital(String string) {
        if (!string.equalsIgnoreCase("")) {
            string = string.substring(0, 1).toUpperCase() + string.substring(1, string.length());
        }
        return string;
    }

    /**
     * True when the activity's current configuration lays out right to left, for example under an
     * Arabic or Hebrew locale.
     */
    public static boolean isRTL(Activity activity) {
        return activity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Starts LightCompressor on source at LOW quality and writes the output to fileNameToStore.
     * Progress, success and failure are reported only through compressionListener.
     */
    public static void compressVideoFile(String source, String fileNameToStore, CompressionListener compressionListener) {
        VideoCompressor.start(
                source,
                fileNameToStore,
                compressionListener,
                VideoQuality.LOW,
                false,
                false
        );
    }

    /**
     * Loads every UploadOption row and matches uploadType case-insensitively. If several rows
     * match, the last one in the list wins. It returns null when nothing matches, when the table
     * is empty, or when type is null.
     */
    public static UploadOption getUploadOption(String type) {
        UploadOption uploadOption = null;
        List<UploadOption> optionList = UploadOption.listAll(UploadOption.class);
        if (optionList != null && optionList.size() > 0) {
            for (UploadOption option : optionList) {
                if (option.uploadType != null &&
                        option.uploadType.equalsIgnoreCase(type)) {
                    uploadOption = option;
                }
            }
        }
        return uploadOption;
    }
}
