/*
 * Builds an HTML report for a job card by filling `#TOKEN#` placeholders in HTML templates read
 * from the app assets, writes it to a file and queues a background worker to upload it.
 * `getJobCardForHtml` must be called first: it sets the shared context, listener, record and file
 * name, checks the upload preference and the "OwnCloud" upload option, and asks `JobCardManager`
 * to parse the stored job card text. The parsed card arrives in `onJobCardSuccess`, and
 * `generateHtml` renders it through `generateJobCardHtml`, which walks the procedures via
 * `generateAbilityHtml` and the per-type helpers. Two `AsyncTask`s do the FTP work: one downloads
 * an earlier report so its per-ability sections can be reused, regenerates the report and passes
 * it to the other, which uploads the file and records the report URL. Every outcome sets
 * `isSyncing` and `isError` on the `MyJobCards` record and reports it through `Listener`.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.R;
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.Location;
import com.quanetro.procedures.models.Message;
import com.quanetro.procedures.models.MultiSelect;
import com.quanetro.procedures.models.MultipleImages;
import com.quanetro.procedures.models.Options;
import com.quanetro.procedures.models.Regex;
import com.quanetro.procedures.models.RoleJobs;
import com.quanetro.procedures.models.SingleSelect;
import com.quanetro.procedures.models.Text;
import com.quanetro.procedures.models.VideoAbility;
import com.quanetro.procedures.services.workers.Constants;
import com.quanetro.procedures.services.workers.JobCardViewModel;
import com.quanetro.procedures.services.workers.ReportUploadForeGroundWorker;
import com.quanetro.procedures.utilities.Methods;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class UploadHtmlManager implements JobCardManager.Listener {

    /**
     * Parsed job card, set only in `onJobCardSuccess`; `generateHtml` and both FTP tasks read it,
     * so they depend on that callback having run.
     */
    private JobCard mJobCard;
    private Context mContext;
    private Listener mListener;
    /**
     * Server, credentials and directory for FTP, looked up in `getJobCardForHtml`. A null result
     * ends the run with an error before any parsing starts.
     */
    private UploadOption mUploadOption;
    /**
     * Sections of a previously uploaded report, split on the ability break marker. When non-null,
     * `generateAbilityHtml` copies section i unchanged for media abilities that have no remote
     * URL. When null, every section is rendered fresh.
     */
    private String[] mAbility;
    /**
     * Record whose `isSyncing`, `isError` and `isHtmlUploaded` flags are updated at each outcome
     * and then passed to the listener.
     */
    private MyJobCards myJobCards;

    /**
     * Uploads one local HTML file over FTP in the background and, on the main thread, stores the
     * resulting report URL on the job card and notifies the listener.
     */
    private class FTPUploadAsyncFile extends AsyncTask<File, Void, String> {
        /**
         * These field initializers read `mUploadOption` and `myJobCards` when the task object is
         * created, not when it runs. Both must be non-null before `new FTPUploadAsyncFile()`, and
         * later changes to them are not seen by this task's copies.
         */
        String suv = mUploadOption.server, nam = mUploadOption.username, pw = mUploadOption.password, dirc = mUploadOption.directory, fName = myJobCards.fileName, mId = myJobCards.moduleId, sId = myJobCards.stationId;

        @Override
        protected String doInBackground(File... files) {
            // Remote path is assembled as directory/moduleId/stationId/fileName/Report, skipping
            // absent parts. For example, directory "reports", moduleId "12", stationId "3" and
            // fileName "card7" give "reports/12/3/card7/Report".
            FTPClient mFTPClient = null;
            String pathString = null;
            try {

                mFTPClient = new FTPClient();
                // connecting to the host
                mFTPClient.connect(suv);

                // log in with the upload credentials
                mFTPClient.login(nam, pw);

                // A directory that is null, empty or the literal text "null" (any case) is
                // ignored, and the path starts from the module id instead.
                if (dirc != null && !dirc.isEmpty() && !dirc.equalsIgnoreCase("null")) {
                    pathString = dirc;
                }
                // A module id of "0" counts as absent. The module id becomes the first path
                // segment when no directory was taken, and is otherwise appended after it.
                if (mId != null && !"0".equalsIgnoreCase(mId)) {
                    if (pathString == null || pathString.isEmpty() || pathString.equalsIgnoreCase("null")) {
                        pathString = mId;
                    } else {
                        pathString = pathString + "/" + mId;
                    }
                }
                // Station id and file name are appended with a slash whenever present and not "0".
                if (sId != null && !"0".equalsIgnoreCase(sId)) {
                    pathString = pathString + "/" + sId;
                }
                if (fName != null && !"0".equalsIgnoreCase(fName)) {
                    pathString = pathString + "/" + fName;
                }
                // Every upload lands in a final "Report" folder under the assembled path.
                pathString = pathString + "/Report";

                // The reply code read here is the one left by the preceding login exchange. A
                // non-positive code skips the upload and ends with a null result.
                int reply = mFTPClient.getReplyCode();

                //FTPReply stores a set of constant Ftp reply codes.
                if (FTPReply.isPositiveCompletion(reply)) {
                    // The upload is attempted only when `Methods.makeDirectories` reports success
                    // for the assembled path. A false result logs out and returns null.
                    if (Methods.makeDirectories(mFTPClient, pathString)) {

                        // Set File Transfer Mode
                        //To avoid corruption from ASCII <--> EBCDIC conversion, we use Binary.
                        mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);

                        // Write a file to the current directory
                        FileInputStream srcFileStream = new FileInputStream(files[0]);

                        // true = success, false = not success
                        mFTPClient.enterLocalPassiveMode();
                        // The remote name is always the record's `fileName` plus ".html", whatever
                        // the local file is called.
                        Boolean status = mFTPClient.storeFile(myJobCards.fileName + ".html", srcFileStream);

                        // The stream and session are closed before `status` is examined, so both
                        // the success and the failure branch release the connection.
                        srcFileStream.close();
                        mFTPClient.logout();
                        mFTPClient.disconnect();

                        // On success the returned ftp URL ends in server/path/fileName.html. For
                        // example, server "host" with path "reports/12/Report" and name "card7"
                        // ends in "host/reports/12/Report/card7.html".
                        if (status) {
                            return "ftp://FTP_USER:FTP_PASSWORD@" + suv + "/" + pathString + "/" + myJobCards.fileName + ".html";
                        } else {
                            return null;
                        }
                    } else {
                        // Directory creation failed: close the session and fall through to the
                        // null result.
                        mFTPClient.logout();
                        mFTPClient.disconnect();
                    }
                }
            } catch (Exception e) {
                // Any connection, login or transfer exception is logged and turns into a null
                // result, which `onPostExecute` treats as a failed upload.
                AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String reportUrl) {
            // A non-null value means the file was stored, so the URL is saved on the card and the
            // success path runs.
            if (reportUrl != null) {
                // The job card, now carrying the report URL, is written back to storage under its
                // id before the webhook is notified.
                mJobCard.setReportURL(reportUrl);
                Methods.writeToFile(mContext, String.valueOf(mJobCard.getId()), mJobCard);
                //To Notify WebHook
                WebHookManager.sendMessageToWebhook(" Html Uploaded  userID " + mJobCard.getUserId() + " jobcardid " + mJobCard.getId() +
                        " report Url " + mJobCard.getReportURL() + " date " + mJobCard.getDateTime(), "Report upload  ", Preferences.getUserName(mContext),
                        mJobCard.getReportURL(), mJobCard.getId().toString(), mJobCard.getReportURL());
                // Marks the record uploaded, no longer syncing and error-free before handing it to
                // the success callback.
                myJobCards.isHtmlUploaded = true;
                myJobCards.isSyncing = false;
                myJobCards.isError = false;
                mListener.onHtmlSuccess(myJobCards);
            } else {
                //HTML Upload Failed.
                myJobCards.isSyncing = false;
                // Any null result from the background step ends here as an error for the record.
                myJobCards.isError = true;
                mListener.onHtmlError(myJobCards);
            }
        }
    }

    /**
     * Downloads a previously uploaded report given its ftp URL, splits it into sections so
     * unchanged media abilities can be reused, regenerates the HTML and starts
     * `FTPUploadAsyncFile` with the result.
     */
    private class FTPDownloadAsyncFile extends AsyncTask<String, Void, String> {
        /**
         * As in the upload task, these initializers read `mUploadOption` at construction, so it
         * must be set before the task is created.
         */
        String suv = mUploadOption.server, nam = mUploadOption.username, pw = mUploadOption.password;
        /**
         * Holds the downloaded report text. It stays null for non-ftp input or a rejected login.
         */
        String resp = null;

        @Override
        protected String doInBackground(String... path) {
            FTPClient mFTPClient;
            try {
                String pathString = path[0];
                String newPath = null;
                if (pathString.contains("ftp://")) {
                    URL url = new URL(pathString);
                    newPath = url.getPath();
                    int length = newPath.length();
                    newPath = newPath.substring(1, length);
                }
                if (newPath != null) {
                    mFTPClient = new FTPClient();
                    // connecting to the host
                    mFTPClient.connect(suv);

                    // log in with the upload credentials
                    mFTPClient.login(nam, pw);

                    // Reply code of the login exchange; anything other than a positive completion
                    // skips the download and returns `resp`, which is still null.
                    int reply = mFTPClient.getReplyCode();

                    //FTPReply stores a set of constant Ftp reply codes.
                    if (FTPReply.isPositiveCompletion(reply)) {

                        // Set File Transfer Mode
                        //To avoid corruption from ASCII <--> EBCDIC conversion, we use Binary.
                        mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);

                        // true = success, false = not success
                        boolean success = false;
                        // Declared outside the try so the finally block can close it even when
                        // `retrieveFile` throws.
                        OutputStream output = null;

                        mFTPClient.enterLocalPassiveMode();

                        try {

                            // The download always goes to the same internal file "MyHtml", so each
                            // download overwrites the previous one.
                            File myHtml = new File(mContext.getFilesDir(), "MyHtml");
                            output = new BufferedOutputStream(new FileOutputStream(myHtml));
                            success = mFTPClient.retrieveFile(newPath, output);
                        } finally {
                            if (output != null) {
                                output.close();
                            }
                        }

                        mFTPClient.logout();
                        mFTPClient.disconnect();

                        // The file is read back only after the stream is closed, so the full
                        // download has been flushed to disk.
                        if (success) {
                            resp = Methods.readFromFile(mContext, "MyHtml");
                        } else {
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
                e.printStackTrace();
                // Failures return null directly, which `onPostExecute` reports as a failed
                // download.
                return null;
            }
            return resp;
        }

        @Override
        protected void onPostExecute(String reportUrl) {
            if (reportUrl != null) {
                // Split the downloaded report on the container break and reuse its ability sections.
                String[] separatedReport = reportUrl.split("<!-- Container Break -->");
                if (separatedReport.length > 2) {
                    mAbility = separatedReport[1].split("<!-- Ability Break-->");
                    // Fewer sections than procedures would let `mAbility[i]` run past the array in
                    // `generateAbilityHtml`, so reuse is turned off and every section is rendered
                    // fresh. Keeping this check guarantees an entry for every procedure index.
                    if (mAbility.length < mJobCard.getProcedures().size()) {
                        mAbility = null;
                    }
                    // Must run after `mAbility` is set, because `generateAbilityHtml` reads it
                    // while rendering.
                    String editedHtml = generateJobCardHtml(mJobCard);
                    // This internal file, not the DCIM copy below, is the one uploaded at the end.
                    File file = Methods.writeToHtmlFile(mContext, mFileName + ".html", editedHtml);

                    // A second copy of the same HTML is written to a "HTML" folder under the
                    // public DCIM directory. A failure there is logged and reported through
                    // `onHtmlError`.
                    File png = new File(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/HTML/")));
                    File myFile = new File(png, mFileName + ".html");
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(myFile);
                        fos.write(editedHtml.getBytes());
                        fos.close();
                    } catch (Exception e) {
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
                        e.printStackTrace();
                        myJobCards.isSyncing = false;
                        myJobCards.isError = true;
                        mListener.onHtmlError(myJobCards);
                    }
                    // The upload task reads its server and file fields when constructed here, so
                    // the upload option and record must still be set at this point.
                    new FTPUploadAsyncFile().execute(file);
                } else {
                    // Html Corrupted.
                    myJobCards.isSyncing = false;
                    myJobCards.isError = true;
                    mListener.onHtmlError(myJobCards);
                }
            } else {
                // Ftp download failed.
                myJobCards.isSyncing = false;
                myJobCards.isError = true;
                mListener.onHtmlError(myJobCards);
            }
        }
    }

    /**
     * Base name of the generated HTML file, copied from the record's `fileName` when a run starts.
     */
    private String mFileName;

    /**
     * Entry point of a run: stores the context, listener and record in fields that all later
     * callbacks rely on, then starts asynchronous parsing. Each precondition that fails (upload
     * disabled, no upload option, no stored job card text) marks the record not syncing and
     * errored, then calls `onHtmlError` at once.
     */
    public void getJobCardForHtml(Context context, Listener listener, MyJobCards myJobCard) {

        mContext = context;
        mListener = listener;
        mContext = context;
        mFileName = myJobCard.fileName;
        myJobCards = myJobCard;
        if (Preferences.getHasUpload(mContext)) {
            //get Upload details....
            mUploadOption = Methods.getUploadOption("OwnCloud");
            if (mUploadOption != null) {
                // The raw job card text is read from the file named by the record's `fileName`. A
                // missing file ends the run with an error.
                String string = Methods.readFromFile(mContext, myJobCard.fileName);
                if (string != null) {
                    // This object is the listener, so the parsed card returns through
                    // `onJobCardSuccess` or `onJobCardError`. The request type is passed as 10.
                    new JobCardManager().getDebugJobCard(mContext, this, string, 10);
                } else {
                    myJobCard.isSyncing = false;
                    myJobCard.isError = true;
                    listener.onHtmlError(myJobCard);
                }
            } else { // User Doesn't Have Details of The Upload.
                myJobCard.isSyncing = false;
                myJobCard.isError = true;
                listener.onHtmlError(myJobCard);
            }
        } else {
            myJobCard.isSyncing = false;
            myJobCard.isError = true;
            listener.onHtmlError(myJobCard);
        }
    }

    @Override
    public void onJobCardListSuccess(RoleJobs jobCards, int requestType) {

    }

    @Override
    public void onJobCardSuccess(JobCard jobCard, int requestType) {
        // The card must be stored before `generateHtml`, which reads it from the field.
        mJobCard = jobCard;
        generateHtml();
    }

    /**
     * Renders the stored card, writes it to "fileName.html" and queues the upload worker with the
     * file path. No success callback is made here, and a missing card or a failed write ends with
     * an error.
     */
    public void generateHtml() {
        if (mJobCard != null) {
            String ret = generateJobCardHtml(mJobCard);
            File f = Methods.writeToHtmlFile(mContext, mFileName + ".html", ret);
            if (f != null) {
                // Work tagged "ReportUploadForeGroundWorker" that is already scheduled or running
                // means nothing new is queued. The HTML file is still rewritten, though.
                if (!Constants.isWorkScheduled(mContext, "ReportUploadForeGroundWorker")) {
                    // If Worker is not Scheduled. Schedule Here
                    WorkManager workManager = WorkManager.getInstance(mContext);
                    // The worker's input combines the job card, the absolute path of the
                    // just-written file and the upload option, and the request runs under the
                    // constraints from `JobCardViewModel.constraintsAll()`.
                    OneTimeWorkRequest uploadOneTimeRequest = new OneTimeWorkRequest.Builder(ReportUploadForeGroundWorker.class)
                            .addTag("ReportUploadForeGroundWorker")
                            .setInputData(JobCardViewModel.createInputDataReport(mJobCard, f.getAbsolutePath(), mUploadOption))
                            .setConstraints(JobCardViewModel.constraintsAll())
                            .build();
                    // `KEEP` makes the unique-work call keep any pending work of the same name and
                    // drop this request. This guards against a race between the check above and
                    // this call.
                    workManager.enqueueUniqueWork("ReportUploadForeGroundWorker", ExistingWorkPolicy.KEEP, uploadOneTimeRequest);
                } // If it is already scheduled or running. Do Nothing.
            } else {
                myJobCards.isSyncing = false;
                myJobCards.isError = true;
                mListener.onHtmlError(myJobCards);
            }
        } else {
            myJobCards.isSyncing = false;
            myJobCards.isError = true;
            mListener.onHtmlError(myJobCards);
        }
    }

    @Override
    public void onJobCardError(String message, int requestType) {

        // Debug job card failed. Mark it as failed.
        myJobCards.isSyncing = false;
        // Parsing failed, so no HTML is produced and the record ends errored.
        myJobCards.isError = true;
        mListener.onHtmlError(myJobCards);
    }

    public String getAddressTwo(Double lat, Double lng) {
        String add = null;
        Geocoder geocoder;
        List<Address> address;

        try {
            geocoder = new Geocoder(mContext, Locale.getDefault());

            // Asks for at most one result. An empty list skips the loop and leaves `add` null.
            address = geocoder.getFromLocation(lat, lng, 1);
            if (address.size() > 0) {
                if (address.get(0) != null) {
                    // The upper bound is inclusive because `getMaxAddressLineIndex` is the last
                    // valid index. A single-line address has index 0, so the loop runs once.
                    for (int i = 0; i <= address.get(0).getMaxAddressLineIndex(); i++) {
                        add = add + ", " + address.get(0).getAddressLine(i);
                    }
               }
                // Example: lines "12 Main St" and "Town" build "null, 12 Main St, Town", and the
                // first replace yields "12 Main St, Town". The last replace removes any remaining
                // "null" text as well, including text that was part of the address itself.
                if (add != null){
                    // strip the "null" left by starting the concatenation from a null string
                    if(add.contains("null, ")){
                        add = add.replace("null, ", "");
                    }
                    if(add.contains("null,")){
                        add = add.replace("null,", "");
                    }
                    if(add.contains("null")){
                        add = add.replace("null", "");
                    }

                }
            }
        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
            e.printStackTrace();
            // Geocoder failures, such as no network or no backend, give null, and callers then
            // leave the address empty.
            add = null;
        }
        return add;
    }

    /**
     * Maps a job card type code to its localized label; any unrecognised code gives an empty
     * string. The `switch` on a `String` throws on null, which is why the caller checks for null
     * first.
     */
    private String getJobCardType(String type) {
        String string;
        switch (type) {
            case "GI":
                string = mContext.getString(R.string.pro_installation);
                break;
            case "GS":
                string = mContext.getString(R.string.pro_survey);

                break;
            case "GR":
                string = mContext.getString(R.string.pro_repair);

                break;
            case "GCA":
                string = mContext.getString(R.string.pro_c_assembly);

                break;
            case "GSA":
                string = mContext.getString(R.string.pro_s_assembly);

                break;
            case "GFA":
                string = mContext.getString(R.string.pro_f_assembly);
                break;
            default:
                string = "";
                break;
        }
        return string;
    }

    /**
     * Fills the "Container" template with card fields, and each token is replaced only if the
     * template contains it. A missing value becomes an empty string. User-entered text (assignee,
     * title, description, address) is HTML-encoded before insertion, while ids, dates and version
     * are inserted as they are.
     */
    public String generateJobCardHtml(JobCard jobCard) {
        String mHTMLString = readFileFromAssets("Container");
        if (mHTMLString.contains("#JOBCARD_TYPE#")) {
            if (jobCard.getType() != null) {
                mHTMLString = mHTMLString.replace("#JOBCARD_TYPE#", getJobCardType(jobCard.getType()));
            } else {
                mHTMLString = mHTMLString.replace("#JOBCARD_TYPE#", "");
            }
        }
        if (mHTMLString.contains("#BASE_URL#")) {
            // `replaceAll` replaces every occurrence, because the prefix URL can appear several
            // times (for asset links). Single-use tokens use `replace`.
            mHTMLString = mHTMLString.replaceAll("#BASE_URL#", co.quanetro.apputils.Methods.getPrefixUrl());
        }
        if (mHTMLString.contains("#JOBCARD_REFERENCE_NUMBER#")) {
            if (jobCard.getReferenceId() != null) {
                mHTMLString = mHTMLString.replace("#JOBCARD_REFERENCE_NUMBER#", String.valueOf(jobCard.getReferenceId()));
            } else {
                mHTMLString = mHTMLString.replace("#JOBCARD_REFERENCE_NUMBER#", "");
            }
        }
        if (mHTMLString.contains("#JOBCARD_NUMBER#")) {
            if (jobCard.getId() != null) {
                mHTMLString = mHTMLString.replace("#JOBCARD_NUMBER#", String.valueOf(jobCard.getId()));
            } else {
                mHTMLString = mHTMLString.replace("#JOBCARD_NUMBER#", "");
            }
        }
        if (mHTMLString.contains("#ASSIGNEE_NAME#")) {
            if (Preferences.getUserName(mContext) != null) {
                mHTMLString = mHTMLString.replace("#ASSIGNEE_NAME#", TextUtils.htmlEncode(Preferences.getUserName(mContext)));
            } else {
                mHTMLString = mHTMLString.replace("#ASSIGNEE_NAME#", "");
            }
        }
        if (mHTMLString.contains("#CURRENT_DATE#")) {
            Date currentTime = new Date();
            // The current date is printed as day-month-year with dashes. `Locale.US` keeps Western
            // digits regardless of the device language.
            String currentDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(currentTime);

            mHTMLString = mHTMLString.replace("#CURRENT_DATE#", currentDate);
        }
        if (mHTMLString.contains("#JOBCARD_TITLE#")) {
            if (jobCard.getTitle() != null) {
                mHTMLString = mHTMLString.replace("#JOBCARD_TITLE#", TextUtils.htmlEncode(jobCard.getTitle()));
            } else {
                mHTMLString = mHTMLString.replace("#JOBCARD_TITLE#", "");
            }
        }
        if (mHTMLString.contains("#JOBCARD_DESCRIPTION#")) {
            if (jobCard.getDescription() != null) {
                mHTMLString = mHTMLString.replace("#JOBCARD_DESCRIPTION#", TextUtils.htmlEncode(jobCard.getDescription()));
            } else {
                mHTMLString = mHTMLString.replace("#JOBCARD_DESCRIPTION#", "");
            }
        }
        // `procedureSize` is the total number of procedures and `procedureCount` the number
        // `setStatus` judges filled. Both stay 0 for a null or empty list.
        int procedureSize = 0;
        int procedureCount = 0;
        if (jobCard.getProcedures() != null && jobCard.getProcedures().size() > 0) {
            procedureSize = jobCard.getProcedures().size();
            procedureCount = setStatus(jobCard.getProcedures());
        }
        String procedureString;
        if (procedureSize == 1) {
            // For 5 procedures with 3 filled, this builds "<span>3</span>" + `out_of` +
            // "<span>5</span>" + `steps_completed`, using the localized strings.
            procedureString = "<span>" + procedureCount + "</span>" + mContext.getString(R.string.out_of) + "<span>" + procedureSize + "</span>" + mContext.getString(R.string.steps_completed);
        } else {
            procedureString = "<span>" + procedureCount + "</span>" + mContext.getString(R.string.out_of) + "<span>" + procedureSize + "</span>" + mContext.getString(R.string.steps_completed);
        }
        if (mHTMLString.contains("#PROCEDURE_STATUS#")) {
            mHTMLString = mHTMLString.replace("#PROCEDURE_STATUS#", procedureString);
        }
        if (mHTMLString.contains("#PROCEDURES#")) {
            if (jobCard.getProcedures() != null && jobCard.getProcedures().size() > 0) {
                // All procedure HTML is rendered in one call. When `mAbility` is set, some
                // sections are copied from the earlier report instead of rendered.
                mHTMLString = mHTMLString.replace("#PROCEDURES#", generateAbilityHtml(jobCard.getProcedures()));
            } else {
                mHTMLString = mHTMLString.replace("#PROCEDURES#", "");
            }
        }
        if (mHTMLString.contains("#LAST_UPDATED_DATETIME#")) {
            if (jobCard.getDateTime() != null) {
                try {
                    // The stored time is converted with `Methods.fromDotNetTicks` and shown as
                    // day-month-year, then 12-hour time with an AM/PM marker. A conversion error
                    // leaves the token empty instead of failing the report.
                    String lastUpdateddDate = new SimpleDateFormat("dd-MM-yyyy , hh:mm aaa", Locale.US).format(Methods.fromDotNetTicks(jobCard.getDateTime()));
                    mHTMLString = mHTMLString.replace("#LAST_UPDATED_DATETIME#", lastUpdateddDate);
                } catch (Exception e) {
                    AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
                    e.printStackTrace();
                    mHTMLString = mHTMLString.replace("#LAST_UPDATED_DATETIME#", "");
                }
            } else {
                mHTMLString = mHTMLString.replace("#LAST_UPDATED_DATETIME#", "");
            }
        }
        if (mHTMLString.contains("#APP_VERSION#")) {
            String appVersion = "";
            try {
                PackageManager manager = mContext.getPackageManager();
                String packageName = mContext.getPackageName();
                // Falls back to a fixed package name when the context reports none.
                if (packageName == null) {
                    packageName = "com.quanetro.serialtool";
                }
                PackageInfo info = manager.getPackageInfo(packageName, 0);
                // Produces, for example, "V 2.1 (Android)" from a `versionName` of "2.1". Any
                // lookup failure leaves an empty version.
                appVersion = "V " + info.versionName + " (Android)";
            } catch (Exception e) {
                AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
                e.printStackTrace();
            }
            mHTMLString = mHTMLString.replace("#APP_VERSION#", appVersion);

        }
        if (mHTMLString.contains("#ADDRESS#")) {
            if (jobCard.getLat() != null && jobCard.getLong() != null) {
                // The card's coordinates are reverse-geocoded here. A null or empty address clears
                // the token.
                String address = getAddressTwo(jobCard.getLat(), jobCard.getLong());
                if (address != null && !address.isEmpty()) {
                    mHTMLString = mHTMLString.replace("#ADDRESS#", TextUtils.htmlEncode(address));
                } else {
                    mHTMLString = mHTMLString.replace("#ADDRESS#", "");
                }
            } else {
                mHTMLString = mHTMLString.replace("#ADDRESS#", "");
            }
        }
        return mHTMLString;
    }

    /**
     * Counts how many procedures hold an answer, going by each type's own rule. Procedures with a
     * null type are skipped, and unknown types count as unfilled. For example, an IMG with a URL,
     * a TXT with null text and a DATE with a selected date give 2.
     */
    private int setStatus(List<BaseClass> procedures) {
        int status = 0;
        for (int k = 0; k < procedures.size(); k++) {
            BaseClass baseClass = procedures.get(k);
            if (baseClass.getType() != null) {
                boolean isFilled = true;
                switch (baseClass.getType()) {
                    case "IMG":
                        Image image = (Image) baseClass;
                        // Either inline image data or a remote URL counts as filled.
                        if (image == null || (image.getImageData() == null && image.getImageUrl() == null)) {
                            isFilled = false;
                        }
                        break;
                    case "DATE":
                        com.quanetro.procedures.models.Date date = (com.quanetro.procedures.models.Date) baseClass;
                        if (date == null || date.getSelectedDate() == null) {
                            isFilled = false;
                        }
                        break;
                    case "BC":
                        BarCode barCode = (BarCode) baseClass;
                        if (barCode == null || barCode.getBarcode() == null) {
                            isFilled = false;
                        }
                        break;
                    case "LOC":
                        Location location = (Location) baseClass;
                        if (location == null || location.getLat() == null || location.getLong() == null) {
                            isFilled = false;
                        }
                        break;
                    case "MSG":
                        Message message = (Message) baseClass;
                        if (message == null || message.getUserId() == null) {
                            isFilled = false;
                        }
                        break;
                    case "MSC":
                        MultiSelect multiSelect = (MultiSelect) baseClass;
                        // A multi-select needs at least one selected index; an empty list counts
                        // as unfilled.
                        if (multiSelect == null || multiSelect.getSelectedIndices() == null || multiSelect.getSelectedIndices().size() <= 0) {
                            isFilled = false;
                        }
                        break;
                    case "VDO":
                        VideoAbility videoAbility = (VideoAbility) baseClass;
                        if (videoAbility == null || (videoAbility.getVideoData() == null && videoAbility.getVideoUrl() == null)) {
                            isFilled = false;
                        }
                        break;
                    case "SSR":
                        SingleSelect singleSelect = (SingleSelect) baseClass;
                        if (singleSelect == null || singleSelect.getSelectedId() == null) {
                            isFilled = false;
                        }
                        break;
                    case "TXT":
                        Text text = (Text) baseClass;
                        if (text == null || text.getText() == null) {
                            isFilled = false;
                        }
                        break;
                    case "NUM":
                        com.quanetro.procedures.models.Number number = (com.quanetro.procedures.models.Number) baseClass;
                        if (number == null || number.getNumber() == null) {
                            isFilled = false;
                        }
                        break;
                    case "RGX":
                        Regex regex = (Regex) baseClass;
                        // Regex answers must also be non-empty, unlike TXT, where an empty string
                        // still counts as filled.
                        if (regex == null || regex.getValue() == null || regex.getValue().isEmpty()) {
                            isFilled = false;
                        }
                        break;
                    case "IMGS":
                        // `isFilled` starts true, so an IMGS with a null or empty item list counts
                        // as filled. One item lacking both URL and data makes the whole procedure
                        // unfilled.
                        MultipleImages multipleImages = (MultipleImages) baseClass;
                        // Filled only when every image item has a url or data.
                        if (multipleImages.getImageItemsList() != null) {
                            for (ImageItems imageItems : multipleImages.getImageItemsList()) {
                                if (imageItems.getImageUrl() == null && imageItems.getImageData() == null) {
                                    isFilled = false;
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        isFilled = false;
                        break;
                }
                if (isFilled) {
                    status++;
                }
            }
        }
        return status;
    }

    /**
     * Builds one section per procedure from a fresh copy of the "SingleProcedure" template: header
     * first, then the type's data, the time taken and the location. Each section is prefixed with
     * a newline, and the sections are concatenated in procedure order, so section i matches
     * `mAbility[i]`.
     */
    private String generateAbilityHtml(List<BaseClass> procedures) {
        StringBuilder stringBuilder = new StringBuilder("");

        for (int i = 0; i < procedures.size(); i++) {
            BaseClass baseClass = procedures.get(i);
            // The template is re-read for every procedure because each copy is consumed by its own
            // replacements.
            String singleProcedureString = readFileFromAssets("SingleProcedure");

            if (baseClass != null) {

                if (singleProcedureString.contains("#ABILITY_HEADER#")) {
                    // The header is filled before the type switch, but sections copied from
                    // `mAbility` below overwrite the whole string, header included.
                    singleProcedureString = singleProcedureString.replace("#ABILITY_HEADER#", generateHeaderHtml(baseClass));
                }
                switch (baseClass.getType()) {
                    case "IMG":
                        Image img = (Image) baseClass;
                        // With an earlier report available and no remote image URL, that report's
                        // section i is reused as it stands. The ability break marker is appended
                        // again so the next download can split the report the same way.
                        if (mAbility != null && img.getImageUrl() == null) {
                            singleProcedureString = mAbility[i] + "\n<!-- Ability Break-->";
                            break;
                        }
                        String imgString = generateImgAbility((Image) baseClass);

                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", imgString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                    case "DATE":
                        String dateString = generateDateAbility((com.quanetro.procedures.models.Date) baseClass);

                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", dateString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                    case "BC":
                        BarCode barCode = (BarCode) baseClass;
                        // Same reuse rule as images, keyed on the barcode's image URL, not its
                        // code.
                        if (mAbility != null && barCode.getImageUrl() == null) {
                            singleProcedureString = mAbility[i] + "\n<!-- Ability Break-->";
                            break;
                        }
                        String bcString = generateBarcodeAbility((BarCode) baseClass);

                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", bcString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                    case "LOC":
                        String locString = generateLocationAbility(baseClass);

                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", locString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                    case "SSR":
                        String ssrString = generateSingleSelectAbility((SingleSelect) baseClass);

                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", ssrString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                    case "MSC":
                        String mscString = generateMultiSelectAbility((MultiSelect) baseClass);

                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", mscString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                    case "MSG":
                        String msgString = generateMessageAbility((Message) baseClass);

                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", msgString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                    case "TXT":
                        String txtString = generateTextAbility((Text) baseClass);


                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", txtString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                    case "NUM":
                        String numString = generateNumberAbility((com.quanetro.procedures.models.Number) baseClass);

                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", numString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                    case "RGX":
                        String rgxString = generateRegexAbility((Regex) baseClass);

                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", rgxString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                    case "IMGS":
                        MultipleImages multipleImages = (MultipleImages) baseClass;
                        List<ImageItems> imageItemsList = multipleImages.getImageItemsList();
                        // An IMGS procedure has a remote copy if any one item has a URL. Only when
                        // none does, and an earlier report exists, is the old section reused.
                        boolean hasImage = false;
                        if (imageItemsList != null) {
                            for (ImageItems items : imageItemsList) {
                                if (items.getImageUrl() != null) {
                                    hasImage = true;
                                    break;
                                }
                            }
                        }
                        if (mAbility != null && !hasImage) {
                            singleProcedureString = mAbility[i] + "\n<!-- Ability Break-->";
                        } else {
                            String imgsString = generateIMGSAbility(imageItemsList);

                            if (singleProcedureString.contains("#ABILITY_DATA#")) {
                                singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", imgsString);
                            }
                            if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                                singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                            }
                            if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                                singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                            }
                        }
                        break;
                    case "VDO":
                        VideoAbility vda = (VideoAbility) baseClass;
                        // Videos are reused from the earlier report when they have no remote URL
                        // yet.
                        if (mAbility != null && vda.getVideoUrl() == null) {
                            singleProcedureString = mAbility[i] + "\n<!-- Ability Break-->";
                            break;
                        }
                        String vdoString = generateVDOAbility((VideoAbility) baseClass);

                        if (singleProcedureString.contains("#ABILITY_DATA#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_DATA#", vdoString);
                        }
                        if (singleProcedureString.contains("#ABILITY_TAKEN_DATE#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_TAKEN_DATE#", generateDateHtml(baseClass));
                        }
                        if (singleProcedureString.contains("#ABILITY_LOCATION#")) {
                            singleProcedureString = singleProcedureString.replace("#ABILITY_LOCATION#", generateLocationHtml(baseClass));
                        }
                        break;
                }
                singleProcedureString = "\n" + singleProcedureString;
            }
            stringBuilder.append(singleProcedureString);
        }
        return stringBuilder.toString();
    }

    /**
     * Maps an ability type to the CSS class used for its header icon. IMG and IMGS share
     * "img_ability", and unknown types give an empty class.
     */
    public String getImageClass(String abilityType) {
        switch (abilityType) {
            case "BC":
                return "bc_ability";
            case "IMG":
            case "IMGS":
                return "img_ability";
            case "LOC":
                return "loc_ability";
            case "MSC":
                return "msc_ability";
            case "MSG":
                return "msg_ability";
            case "NUM":
                return "num_ability";
            case "RGX":
                return "rgx_ability";
            case "SSR":
                return "ssr_ability";
            case "TXT":
                return "txt_ability";
            case "VDO":
                return "vdo_ability";
            case "DATE":
                return "date_ability";
            default:
                return "";
        }
    }

    /**
     * Fills the procedure header. IMGS uses the title-only template and never fills a description.
     * The status icon is the green tick when the procedure has a user id and the gray tick
     * otherwise, and both URLs are built on the prefix URL.
     */
    private String generateHeaderHtml(BaseClass baseClass) {
        String headerString;
        // `getType()` is dereferenced here, so a procedure reaching this method must have a
        // non-null type.
        boolean isIMGS = baseClass.getType().equalsIgnoreCase("IMGS");
        if (isIMGS) {
            headerString = readFileFromAssets("ProcedureHeaderOnlyTitle");
        } else {
            headerString = readFileFromAssets("ProcedureHeader");
        }

        if (headerString.contains("#PROCEDURE_TITLE#")) {
            if (baseClass.getTitle() != null) {
                headerString = headerString.replace("#PROCEDURE_TITLE#", TextUtils.htmlEncode(baseClass.getTitle()));
            } else {
                headerString = headerString.replace("#PROCEDURE_TITLE#", "");
            }
        }
        if (headerString.contains("#BASE_URL#")) {
            headerString = headerString.replaceAll("#BASE_URL#", co.quanetro.apputils.Methods.getPrefixUrl());
        }
        if (headerString.contains("#ABILITY_TYPE#")) {
            if (baseClass.getType() != null) {

                headerString = headerString.replace("#ABILITY_TYPE#", getImageClass(baseClass.getType()));
            } else {
                headerString = headerString.replace("#ABILITY_TYPE#", "");
            }
        }
        if (headerString.contains("#STATUS_ICON_URL#")) {
            if (baseClass.getUserId() != null) {
                headerString = headerString.replace("#STATUS_ICON_URL#", co.quanetro.apputils.Methods.getPrefixUrl() + "QuanetroWebsite/ForAppPurpose/JobCardAssets/tick_green.png");
            } else {
                headerString = headerString.replace("#STATUS_ICON_URL#", co.quanetro.apputils.Methods.getPrefixUrl() + "QuanetroWebsite/ForAppPurpose/JobCardAssets/tick_gray.png");
            }
        }
        if (!isIMGS && headerString.contains("#PROCEDURE_DESCRIPTION#")) {
            if (baseClass.getDescription() != null) {
                headerString = headerString.replace("#PROCEDURE_DESCRIPTION#", TextUtils.htmlEncode(baseClass.getDescription()));
            } else {
                headerString = headerString.replace("#PROCEDURE_DESCRIPTION#", "");
            }
        }
        return headerString;
    }

    /**
     * Renders the "ProcedureDate" block with the procedure's completion time in the same 12-hour
     * format as the card. It gives an empty string when the time is null, the template lacks
     * `#DATE#`, or the conversion throws.
     */
    private String generateDateHtml(BaseClass baseClass) {
        if (baseClass.getDateTime() != null) {
            String dateString = readFileFromAssets("ProcedureDate");
            if (dateString.contains("#BASE_URL#")) {
                dateString = dateString.replaceAll("#BASE_URL#", co.quanetro.apputils.Methods.getPrefixUrl());
            }
            if (dateString.contains("#DATE#")) {
                try {

                    String abilityDate = new SimpleDateFormat("dd-MM-yyyy , hh:mm aaa", Locale.US).format(Methods.fromDotNetTicks(baseClass.getDateTime()));
                    dateString = dateString.replace("#DATE#", abilityDate);
                    return dateString;
                } catch (Exception e) {
                    AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
                    e.printStackTrace();
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * Renders the "ProcedureLocation" block with a map link of the form "?q=lat,long" and the
     * geocoded address. Only a non-empty address produces output, so coordinates that cannot be
     * geocoded give an empty string.
     */
    private String generateLocationHtml(BaseClass baseClass) {
        if (baseClass.getLat() != null && baseClass.getLong() != null) {
            String locationString = readFileFromAssets("ProcedureLocation");
            if (locationString.contains("#LOCATION_HREF#")) {
                locationString = locationString.replace("#LOCATION_HREF#", "http://maps.google.com/?q=" + baseClass.getLat() + "," + baseClass.getLong());
            }
            if (locationString.contains("#BASE_URL#")) {
                locationString = locationString.replaceAll("#BASE_URL#", co.quanetro.apputils.Methods.getPrefixUrl());
            }
            if (locationString.contains("#LOCATION#")) {
                String address = getAddressTwo(baseClass.getLat(), baseClass.getLong());
                if (address != null && !address.isEmpty()) {
                    locationString = locationString.replace("#LOCATION#", TextUtils.htmlEncode(address));
                    // A manually picked location shows the localized "manually picked" label;
                    // otherwise the `#ISMANUALLY#` token is removed.
                    if (baseClass.isManuallyPicked()) {
                        if (locationString.contains("#ISMANUALLY#")) {
                            locationString = locationString.replace("#ISMANUALLY#", mContext.getString(R.string.proc_manually_picked));
                        }
                    } else {
                        locationString = locationString.replace("#ISMANUALLY#", "");
                    }
                    return locationString;
                }
            }
        }
        return "";
    }

    /**
     * Fills the "IMGAbility" template with the image URL, or with a fixed default download link
     * when there is none. A template without `#IMAGE_DATA#` gives an empty string.
     */
    private String generateImgAbility(Image baseClass) {
        String imgInAbility = readFileFromAssets("IMGAbility");
        if (imgInAbility.contains("#IMAGE_DATA#")) {

            if (baseClass.getImageUrl() != null) {
                imgInAbility = imgInAbility.replace("#IMAGE_DATA#", baseClass.getImageUrl());
            } else {
                imgInAbility = imgInAbility.replace("#IMAGE_DATA#", "https://cloud.example/index.php/s/SHARE_ID/download");
            }
            return imgInAbility;
        }
        return "";
    }

    /**
     * Renders a video only when it has a remote URL. Every "/download" is stripped from the URL,
     * so ".../s/abc/download" becomes ".../s/abc", and the result is put in all `#VDO_URL#`
     * positions.
     */
    private String generateVDOAbility(VideoAbility baseClass) {
        if (baseClass.getVideoUrl() != null) {
            String vdoInAbility = readFileFromAssets("VDOAbility");
            if (vdoInAbility.contains("#VDO_URL#")) {
                return vdoInAbility.replaceAll("#VDO_URL#", baseClass.getVideoUrl().replace("/download", ""));
            }
        }
        return "";
    }

    /**
     * Concatenates one "IMGsAbility" block per image item, each with its own URL (or the default
     * link) and an HTML-encoded description when present. A null or empty list gives an empty
     * string.
     */
    private String generateIMGSAbility(List<ImageItems> baseClass) {
        StringBuilder imgsInAbility = new StringBuilder();
        if (baseClass != null) {
            if (baseClass.size() > 0) {
                for (ImageItems baseClass1 : baseClass) {
                    String string = readFileFromAssets("IMGsAbility");
                    if (baseClass1.getImageUrl() != null) {
                        string = string.replace("#IMAGE_DATA#", baseClass1.getImageUrl());
                    } else {
                        string = string.replace("#IMAGE_DATA#", "https://cloud.example/index.php/s/SHARE_ID/download");
                    }
                    if (string.contains("#PROCEDURE_DESCRIPTION#")) {
                        if (baseClass1.getDescription() != null) {
                            string = string.replace("#PROCEDURE_DESCRIPTION#", TextUtils.htmlEncode(baseClass1.getDescription()));
                        }
                    }
                    imgsInAbility.append(string);
                }
            }
        }
        return imgsInAbility.toString();
    }

    /**
     * Shows the HTML-encoded barcode text plus its image URL, or a blank image source when there
     * is none. A procedure without a barcode value renders nothing.
     */
    private String generateBarcodeAbility(BarCode baseClass) {
        if (baseClass.getBarcode() != null) {
            String bcInAbility = readFileFromAssets("BCAbility");
            if (bcInAbility.contains("#BARCODE#")) {
                bcInAbility = bcInAbility.replace("#BARCODE#", TextUtils.htmlEncode(baseClass.getBarcode()));
                if (bcInAbility.contains("#BARCODEDATA#")) {
                    if (baseClass.getImageUrl() != null) {
                        bcInAbility = bcInAbility.replace("#BARCODEDATA#", baseClass.getImageUrl());
                    } else {
                        bcInAbility = bcInAbility.replace("#BARCODEDATA#", "");
                    }
                }
                return bcInAbility;
            }
        }
        return "";
    }

    /**
     * Shown only when the procedure has a completion time. The date printed is
     * `getSelectedDate()`, converted with `fromDotNetTicks` and formatted day-month-year without a
     * time. A conversion error gives an empty string.
     */
    private String generateDateAbility(com.quanetro.procedures.models.Date baseClass) {
        if (baseClass.getDateTime() != null) {
            String dateInAbility = readFileFromAssets("DateAbility");
            if (dateInAbility.contains("#BASE_URL#")) {
                dateInAbility = dateInAbility.replaceAll("#BASE_URL#", co.quanetro.apputils.Methods.getPrefixUrl());
            }
            if (dateInAbility.contains("#DATE#")) {
                try {
                    String abilityDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Methods.fromDotNetTicks(baseClass.getSelectedDate()));
                    dateInAbility = dateInAbility.replace("#DATE#", abilityDate);
                    return dateInAbility;
                } catch (Exception e) {
                    AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
                    e.printStackTrace();
                    return "";
                }
            }
        }
        return "";
    }

    private String generateMessageAbility(Message baseClass) {
        if (baseClass.getMessageBody() != null) {
            String messageBodyInAbility = readFileFromAssets("MSGAbility");
            if (messageBodyInAbility.contains("#MESSAGE_BODY#")) {
                // The message body is HTML-encoded, so markup typed by a user shows as text.
                return messageBodyInAbility.replace("#MESSAGE_BODY#", TextUtils.htmlEncode(baseClass.getMessageBody()));
            }
        }
        return "";
    }

    private String generateTextAbility(Text baseClass) {
        if (baseClass.getText() != null) {
            String textInAbility = readFileFromAssets("TXTAbility");
            if (textInAbility.contains("#TEXT#")) {
                return textInAbility.replace("#TEXT#", TextUtils.htmlEncode(baseClass.getText()));
            }
        }
        return "";
    }

    private String generateNumberAbility(com.quanetro.procedures.models.Number baseClass) {
        if (baseClass.getNumber() != null) {
            String numberInAbility = readFileFromAssets("NUMAbility");
            if (numberInAbility.contains("#NUMBER#")) {
                // Numbers are inserted through `String.valueOf` without encoding, since they hold
                // no markup characters.
                return numberInAbility.replace("#NUMBER#", String.valueOf(baseClass.getNumber()));
            }
        }
        return "";
    }

    /**
     * Fills latitude and then longitude. Output is produced only when both coordinates exist and
     * the template contains both tokens.
     */
    private String generateLocationAbility(BaseClass baseClass) {
        if (baseClass.getLat() != null && baseClass.getLong() != null) {
            String locationInAbility = readFileFromAssets("LOCAbility");
            if (locationInAbility.contains("#LOC_LAT#")) {
                locationInAbility = locationInAbility.replace("#LOC_LAT#", String.valueOf(baseClass.getLat()));
                if (locationInAbility.contains("#LOC_LONG#")) {
                    return locationInAbility.replace("#LOC_LONG#", String.valueOf(baseClass.getLong()));
                }
            }
        }
        return "";
    }

    private String generateRegexAbility(Regex baseClass) {
        if (baseClass.getValue() != null) {
            String regexInAbility = readFileFromAssets("RGXAbility");
            if (regexInAbility.contains("#RGX_VALUE#")) {
                // The value is converted with `String.valueOf` and then HTML-encoded.
                return regexInAbility.replace("#RGX_VALUE#", TextUtils.htmlEncode(String.valueOf(baseClass.getValue())));
            }
        }
        return "";
    }

    /**
     * Renders one "MSCAbilitySingleItem" block per non-null option with text, marked "selected"
     * when its option id appears in `getSelectedIndices()` and "default" otherwise. For example,
     * option ids 1, 2 and 3 with selection [2] give default, selected, default. Options with null
     * text are left out.
     */
    private String generateMultiSelectAbility(MultiSelect baseClass) {
        StringBuilder multiSelect = new StringBuilder("");
        List<Integer> selectedIndices = baseClass.getSelectedIndices();
        String singleItemInMultiselect;
        if (baseClass.getOptionList() != null && baseClass.getOptionList().size() > 0) {
            for (int i = 0; i < baseClass.getOptionList().size(); i++) {
                if (baseClass.getOptionList().get(i) != null) {
                    singleItemInMultiselect = readFileFromAssets("MSCAbilitySingleItem");
                    if (singleItemInMultiselect.contains("#OPTION_TEXT#")) {

                        if (((Options) baseClass.getOptionList().get(i)).getOptionText() != null) {
                            singleItemInMultiselect = singleItemInMultiselect.replace("#OPTION_TEXT#", TextUtils.htmlEncode(((Options) baseClass.getOptionList().get(i)).getOptionText()));
                            if (singleItemInMultiselect.contains("#STATUS#")) {
                                // `List.contains` compares by `equals`, so the stored selection
                                // must hold option ids, not list positions, for an option to show
                                // as selected.
                                if (((Options) baseClass.getOptionList().get(i)).getOptionId() != null && selectedIndices != null && selectedIndices.contains(((Options) baseClass.getOptionList().get(i)).getOptionId())) {
                                    singleItemInMultiselect = singleItemInMultiselect.replace("#STATUS#", "selected");
                                } else {
                                    singleItemInMultiselect = singleItemInMultiselect.replace("#STATUS#", "default");
                                }
                            }
                            multiSelect.append(singleItemInMultiselect);
                        }
                    }
                }
            }
        }
        return multiSelect.toString();
    }

    /**
     * Like the multi-select renderer, but an option is "selected" only when its id equals the
     * single `getSelectedId()`. A null selection leaves every option "default".
     */
    private String generateSingleSelectAbility(SingleSelect baseClass) {
        StringBuilder singleSelect = new StringBuilder("");
        Integer selectedId = baseClass.getSelectedId();
        String singleItemInSingleselect;
        if (baseClass.getOptionList() != null && baseClass.getOptionList().size() > 0) {
            for (int i = 0; i < baseClass.getOptionList().size(); i++) {
                if (baseClass.getOptionList().get(i) != null) {
                    singleItemInSingleselect = readFileFromAssets("SSRAbilitySingleItem");
                    if (singleItemInSingleselect.contains("#OPTION_TEXT#")) {

                        if (((Options) baseClass.getOptionList().get(i)).getOptionText() != null) {
                            singleItemInSingleselect = singleItemInSingleselect.replace("#OPTION_TEXT#", TextUtils.htmlEncode(((Options) baseClass.getOptionList().get(i)).getOptionText()));
                            if (singleItemInSingleselect.contains("#SELECTED#")) {
                                if (((Options) baseClass.getOptionList().get(i)).getOptionId() != null && selectedId != null && selectedId.equals(((Options) baseClass.getOptionList().get(i)).getOptionId())) {
                                    singleItemInSingleselect = singleItemInSingleselect.replace("#SELECTED#", "selected");
                                } else {
                                    singleItemInSingleselect = singleItemInSingleselect.replace("#SELECTED#", "default");
                                }
                            }
                            singleSelect.append(singleItemInSingleselect);
                        }
                    }
                }
            }
        }
        return singleSelect.toString();
    }

    /**
     * Reads assets/"name".html line by line and rejoins the lines with "\n", adding one after the
     * last line too. If opening or reading fails, the error is logged and whatever was read so far
     * is returned. An empty result makes callers' `contains` checks fail, so they output nothing.
     */
    private String readFileFromAssets(String fileName) {
        StringBuilder html = new StringBuilder();
        try {
            InputStream inputStream = mContext.getResources().getAssets().open(fileName + ".html");
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            while ((line = buffreader.readLine()) != null) {
                html.append(line);
                html.append('\n');
            }
            buffreader.close();
            inputreader.close();
            inputStream.close();

        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
            e.printStackTrace();
        }
        return html.toString();
    }

    /**
     * Decodes an image file, re-encodes it as JPEG at quality 100 and returns it as a base64 data
     * URI string. If decoding yields no bitmap, the resulting exception is caught and the prefix
     * is returned with empty data.
     */
    private String convertToBase64(String file) {
        String encodedImage = "";Bitmap bm;
        try {
            bm = BitmapFactory.decodeFile(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
            byte[] byteArrayImage = baos.toByteArray();
            // `Base64.DEFAULT` inserts line breaks into the encoded text.
            encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e),"");
        }
        return "data:image/png;base64," + encodedImage;
    }

    /**
     * Callback for the outcome of a run, always given the record after its flags are set.
     * `onHtmlSuccess` is called only by the upload task, while `onHtmlError` comes from any failed
     * step.
     */
    public interface Listener {
        void onHtmlSuccess(MyJobCards myJobCards);

        void onHtmlError(MyJobCards myJobCards);
    }
}
