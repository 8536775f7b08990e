/*
 * Records app events as LogModel rows in the local Sugar ORM database and uploads them later.
 * addLog builds and saves a row on a single-thread executor that it creates on first use, so saves
 * run off the caller's thread in the order they were submitted. uploadLogs reads every stored row,
 * sends them in one request, and deletes exactly those rows after a successful response, so rows
 * added in the meantime stay for the next upload. A failed upload posts the error text through a
 * second REST client and keeps the rows.
 */
package com.quanetro.applogger;

import android.os.AsyncTask;
import android.os.Build;

import com.quanetro.applogger.restServices.RestClient;
import com.quanetro.dbmodule.dbmodels.LogModel;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.orm.SugarRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppLogger {
    public static final String EVENT_API_SUCCESS = "APISuccess ";
    public static final String EVENT_API_FAILURE = "APIFailure";
    public static final String EVENT_VALIDATION_FAIL = "ValidationError";
    public static final String EVENT_APP_LAUNCH = "AppLaunch";
    public static final String EVENT_PAGEVIEW = "PageView ";
    public static final String EVENT_BUTTON_CLICK = "ButtonClick";
    public static final String EVENT_OTHERS = "others";
    public static final String EVENT_EXCEPTION = "CaughtException";
    public static final String BUTTON_TAP = "ButtonTapped";
    public static final String MODULE_SELECTION = "ModuleSelection";

    /**
     * Created on the first addLog call and then reused; its one worker thread keeps saves in
     * submission order.
     */
    private static ExecutorService executorService;

    /**
     * Device name, SDK level and timestamp are read when the task runs, not when addLog is called,
     * so the log time can trail the call if earlier saves are still queued.
     */
    public static void addLog(final String event, final String userId, final String versiopn, final String message, final String baseUrl) {
        try {
            if (executorService == null) {
                executorService = Executors.newSingleThreadExecutor();
            }
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    LogModel logModel = new LogModel();
                    logModel.setBaseUrl(baseUrl);
                    logModel.setDeviceName(Build.MANUFACTURER + " " + Build.MODEL);
                    logModel.setPlatformVersion(String.valueOf(Build.VERSION.SDK_INT));
                    logModel.setUserId(userId);
                    logModel.setVersionName(versiopn);
                    logModel.setEvent(event);
                    logModel.setInfo(message);
                    logModel.setLogTime(getLogTime());
                    logModel.save();
                }
            });
        } catch (OutOfMemoryError oError) {
            oError.printStackTrace();
        }
    }

    private static String getLogTime() {
        // Locale.US keeps the digits ASCII whatever the device locale; the pattern gives a
        // 19-character, 24-hour time in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        Calendar cal = Calendar.getInstance();
        String currentDateTime = sdf.format(cal.getTime());
        return currentDateTime;
    }

    /**
     * Loads every stored row on the calling thread.
     */
    public static List<LogModel> getLogs() {
        List<LogModel> logModels = LogModel.listAll(LogModel.class);
        return logModels;
    }

    /**
     * Returns at once; THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead
     * of waiting in the default serial queue.
     */
    public static void uploadLogs() {
        new UploadLog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class UploadLog extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            List<LogModel> logModels = LogModel.listAll(LogModel.class);
            // With an empty table nothing is sent and nothing is deleted.
            if (logModels != null && logModels.size() > 0) {
                Gson gson = new Gson();
                // enqueue is asynchronous, so doInBackground returns before the upload finishes;
                // the sent rows are deleted once the server has taken them.
                RestClient.getClient().uploadLogs(logModels).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A non-2xx response keeps every row and reports nothing.
                        if (response.isSuccessful()) {
                            // Deletes the same list that was sent, in one transaction on a
                            // background thread, so rows saved after the list was read survive.
                            new DeleteDbs().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, logModels);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                        // msg stays empty when the throwable or its message is null.
                        String msg = "";

                        if (t != null && t.getMessage() != null) {
                            msg = t.getLocalizedMessage();
                        }

                        SlackRequestModel model = new SlackRequestModel();
                        model.setText(msg);
                        model.setUsername("Log upload failed: Android");
                        RestClient.getSlackClient().sentSlack(model).enqueue(new Callback<JsonElement>() {
                            // The outcome of the failure report is ignored either way.
                            @Override
                            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {

                            }

                            @Override
                            public void onFailure(Call<JsonElement> call, Throwable t) {

                            }
                        });
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private static class DeleteDbs extends AsyncTask<List<LogModel>, Void, Void> {
        @Override
        protected Void doInBackground(List<LogModel>... lists) {
            // lists[0] is the list of rows the server accepted, passed in by UploadLog.
            SugarRecord.deleteInTx(lists[0]);
            return null;
        }

    }

    public static String getExceptionDetails(Exception e) {
        StackTraceElement stackTrace = e.getStackTrace()[0];
        String lineNumber = "";
        if (stackTrace != null) {
            lineNumber = " File name " + stackTrace.getFileName() + " Line number " + stackTrace.getLineNumber() + " Description " + e.getLocalizedMessage();
        }
        return lineNumber;
    }
}
