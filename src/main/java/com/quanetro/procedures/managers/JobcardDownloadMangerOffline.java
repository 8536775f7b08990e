/*
 * Fetches job-card data from a REST service, an FTP server or an OwnCloud server and reports each
 * outcome to a caller-supplied Listener, tagged with the int id the caller passed. getRoleJobs
 * posts a module and station id and turns the reply into a RoleJobs through parseRoleJobs.
 * getJobCard reads one job card body as text. getJobCardFtp downloads a file into the app's
 * private file "MyTemplate", reads it back as a string and arms a one-minute timeout Handler that
 * the download's completion clears. The public methods store the listener, context and id in
 * shared fields that later callbacks read when they run, and the private get* methods each turn
 * one JSON procedure object into the model chosen by its "Type" code.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Methods;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.R;
import com.quanetro.procedures.models.BarCode;
import com.quanetro.procedures.models.BaseClass;
import com.quanetro.procedures.models.Customer;
import com.quanetro.procedures.models.Date;
import com.quanetro.procedures.models.Image;
import com.quanetro.procedures.models.ImageItems;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.models.JobCardTemplate;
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
import com.quanetro.procedures.restservices.PostJobCardType;
import com.quanetro.procedures.restservices.RestClient;
import com.quanetro.procedures.restservices.errorhandling.ErrorUtils;
import com.quanetro.procedures.utilities.OwnCloudClientManager;
import com.google.gson.JsonElement;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.DownloadRemoteFileOperation;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobcardDownloadMangerOffline {
    /**
     * OwnCloud client rebuilt on every ownCloudJobCardDownload call from mContext and
     * mUploadOption; when the manager returns null no download starts and the listener gets an
     * error.
     */
    private OwnCloudClient mClient;
    /**
     * Connection details picked by getJobCardFtp through an assignment inside its if-conditions,
     * so it holds null when the named option is missing; FTPDownloadAsyncFile copies server, user
     * name and password from it when constructed, and the OwnCloud client is built from it.
     */
    private UploadOption mUploadOption;
    /**
     * Set by every public method; the FTP task and the OwnCloud callback use it to read the
     * downloaded file, and parseRoleJobs uses it for its login dialog.
     */
    private Context mContext;
    /**
     * Written at the start of each public method and read at callback time by the FTP task, the
     * OwnCloud listener, the getJobCard callback and the timeout Runnable, so those report to
     * whatever the latest call stored; getRoleJobs' callback uses its own local copy instead.
     */
    private Listener listener;
    /**
     * Echoed back as the id argument of Listener calls; it follows the same field-versus-local
     * split as listener.
     */
    private int mId;
    /**
     * Timeout Handler created in getJobCardFtp; the no-argument constructor binds it to the
     * calling thread's Looper, so getJobCardFtp must run on a thread that has one, such as the
     * main thread. The FTP and OwnCloud completion paths call removeCallbacksAndMessages(null),
     * which drops the pending timeout and anything else posted to this Handler.
     */
    private Handler handler;


    /**
     * Asks the REST client for the jobs of one module and station and reports asynchronously.
     * Success means a 2xx reply that parseRoleJobs turns into a non-null RoleJobs, delivered
     * through onJobCardListSuccess; every other outcome (missing token or user id, non-2xx code,
     * unparseable body, a ResultCode other than "200", an exception or a transport failure) ends
     * in onJobCardError with a null message.
     */
    public void getRoleJobs(Context context,JobcardDownloadMangerOffline.Listener _listener,Integer moduleId,Integer stationId,int id){
        // The listener, context and id are also kept in locals, so each call's callbacks keep
        // the listener and id that call was given.
        this.listener=_listener;
        this.mContext=context;
        this.mId=id;
        final Listener listener=_listener;
        final Context mContext=context;
        final int mId=id;
        // Both values come from Preferences; if either is null no request is made.
        String token=Preferences.getToken_2(mContext);
        String userId=Preferences.getUserId(mContext);
        if (token!=null&&userId!=null){
            // PostJobCardType carries moduleId and stationId as the request body; enqueue returns
            // at once and the Callback below runs when the reply or failure arrives.
            RestClient.getClient(mContext,token,userId).getRoleJobs(new PostJobCardType(moduleId,stationId)).enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    try{
                        if (response.isSuccessful()) {
                            // For a Gson JsonElement, toString yields its JSON text, which
                            // parseRoleJobs parses again with org.json; a missing body makes
                            // body() null, and the resulting exception is caught below and
                            // reported as an error.
                            String jobCardResponse = response.body().toString();
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRoleJobs  response : " + jobCardResponse, Methods.getbasUrl());
                            if (jobCardResponse!=null){
                                // parseRoleJobs also returns null for a "300" ResultCode after
                                // showing a dialog, so that case reaches the listener as an error
                                // too. Example: {"ResultCode":"200","Data":{}} gives a non-null
                                // RoleJobs with neither list set, which still counts as success.
                                RoleJobs rj=parseRoleJobs(jobCardResponse);
                                if (rj!=null){
                                    listener.onJobCardListSuccess(rj,mId);
                                }
                                else {
                                    listener.onJobCardError(null, mId);
                                }
                            }
                            else{
                                listener.onJobCardError(null, mId);
                            }
                        }

                        else {
                            // Non-2xx replies log the status code and the request line before the
                            // listener is told.
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: GetRoleJobs  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                            listener.onJobCardError(null, mId);
                            // ErrorUtils.parseError runs only after the listener has already been
                            // called with the error.
                            ErrorUtils.parseError(response);
                        }
                    }catch (Exception e){
                        // Exceptions raised while reading or parsing the reply are logged with
                        // their details; both branches below send the same null message, so the
                        // exception text reaches only the log.
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                        if (e.getMessage()!=null){
                            listener.onJobCardError(null, mId);
                        }else {
                            listener.onJobCardError(null, mId);
                        }
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    // onFailure covers replies that never arrived, such as a refused connection or
                    // a timeout; it logs the failure text and request line and reports an error
                    // with a null message.
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),Methods.getAppVersion(mContext)," endPoint: GetRoleJobs  : " + t.getLocalizedMessage()+"  , Request parameters: "+call.request().toString(),Methods.getbasUrl());
                    listener.onJobCardError(null, mId);


                }
            });
        }else{
            // Reported synchronously, before getRoleJobs returns, since no request was sent.
            listener.onJobCardError(null, mId); }
    }



    public void getJobCardFtp(Context context,Listener _listener, String uri, String cloudPath, int id){
        this.listener=_listener;
        this.mContext=context;
        this.mId=id;
        if (Preferences.getHasUpload(context)) {
            if (cloudPath.contains("cloud")) {
                // The assignment inside the condition stores the looked-up option in mUploadOption
                // before ownCloudJobCardDownload reads it; a null result reports the fixed message
                // instead.
                if ((mUploadOption=com.quanetro.procedures.utilities.Methods.getUploadOption("OwnCloud"))!= null) {
                    ownCloudJobCardDownload(cloudPath);
                }else
                    listener.onJobCardError("No upload option details provided",mId);
            }else if (cloudPath.contains("ftp://")){
                // Same lookup for "FTP"; the task is created only when the option is non-null,
                // because its field initializers read mUploadOption's server, username and
                // password. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks rather
                // than queueing on the default serial executor.
                if ((mUploadOption=com.quanetro.procedures.utilities.Methods.getUploadOption("FTP"))!= null)
                    new FTPDownloadAsyncFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
                else
                    listener.onJobCardError("No upload option details provided",mId);
            }else{
                listener.onJobCardError("No upload option details provided",mId);
            }

            // Report a time-out if the download has not finished within a minute
            handler= new Handler();
            // The timer is posted in each of the three branches above; only the FTP task's
            // onPostExecute and the OwnCloud finish callback remove it, and when it fires it
            // reports the ftp_time_out string.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // listener and mId here are the fields, read when the Runnable runs, while
                    // context is the captured method parameter.
                    listener.onJobCardError(context.getString(R.string.ftp_time_out),mId);
                }
            }, 60000L);
        }else {
            // Upload disabled: immediate error with the no_details_provided string and no timer.
            listener.onJobCardError(context.getString(R.string.no_details_provided),mId);
        }

    }

    /**
     * AsyncTask that fetches one file over FTP on a background thread and hands its text, or null,
     * to onPostExecute on the main thread. The three credential fields are copied from
     * mUploadOption at construction, so a later change to that field does not affect a task
     * already created. jobCardString stays null unless a non-empty file was read.
     */
    private class FTPDownloadAsyncFile extends AsyncTask<String, Void, String> {
        String SERVER = mUploadOption.server;
        String USERNAME = mUploadOption.username;
        String PASSWORD = mUploadOption.password;
        String jobCardString =null,resp=null;


        @Override
        protected String doInBackground(String[] params) {
            try {
                FTPClient ftp = new FTPClient();
                ftp.connect(SERVER);
                ftp.login(USERNAME, PASSWORD);
                // After login the reply code is the server's answer to the login, so a rejected
                // password gives a non-2xx code and skips the download.
                int reply = ftp.getReplyCode();
                if (FTPReply.isPositiveCompletion(reply)) {
                    // Binary mode copies bytes unchanged instead of converting line endings; local
                    // passive mode has the client open the data connection, which works when the
                    // device sits behind NAT.
                    ftp.setFileType(FTP.BINARY_FILE_TYPE);
                    ftp.enterLocalPassiveMode();

                    OutputStream outputStream = null;
                    boolean success = false;
                    String sourceFileOnServer=params[0];
                    try {
                        // The file lives in the app's private files directory under a fixed name,
                        // so each download replaces the previous contents, and the OwnCloud path
                        // is pointed at the same location.
                        File destLOC=new File(mContext.getFilesDir(),"MyTemplate");
                        outputStream = new BufferedOutputStream(new FileOutputStream(destLOC));
                        // retrieveFile returns true only when the server confirms the transfer
                        // finished; false leaves resp null.
                        success = ftp.retrieveFile(sourceFileOnServer, outputStream);
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }

                    // The session is ended before the file is read back, so reading does not hold
                    // the server connection open.
                    ftp.logout();
                    ftp.disconnect();

                    if (success) {
                        // readFromFile is given the same "MyTemplate" name that destLOC used.
                        resp = com.quanetro.procedures.utilities.Methods.readFromFile(mContext,"MyTemplate");
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
            // An empty file counts as failure: a resp of "" leaves jobCardString null.
            if (resp !=null && !resp.isEmpty()){
                jobCardString =resp;
            }
            return jobCardString;
        }
        @Override
        protected void onPostExecute(String json) {
            // Runs on the main thread; clearing the handler cancels the pending timeout so the
            // listener does not also get a time-out error after this result.
            handler.removeCallbacksAndMessages(null);
            // Non-null text goes to onJobCardSuccess; null, from any failure in doInBackground,
            // becomes an error with a null message.
            if (json!=null) {
                listener.onJobCardSuccess(json,mId);
            }
            else {
                listener.onJobCardError(null, mId);
            }
        }
    }

    /**
     * Downloads url, unchanged, as an OwnCloud remote path and reports the file's text through the
     * shared listener. The client comes from OwnCloudClientManager using mUploadOption, which
     * getJobCardFtp set just before calling this.
     */
    private void ownCloudJobCardDownload(String url) {
        mClient=OwnCloudClientManager.getOwnCloudClient(mContext, mUploadOption);
        String remotePath = url;
        if (mClient!=null) {
            File destLOC=new File(mContext.getFilesDir(),"MyTemplate");
            // The operation gets the absolute local path of the files-directory entry named
            // MyTemplate as its target.
            DownloadRemoteFileOperation downloadOperation = new DownloadRemoteFileOperation(remotePath, destLOC.getAbsolutePath());

            // The Handler passed last is created on the calling thread, and the library delivers
            // onRemoteOperationFinish through it, so the callback runs on the thread that called
            // getJobCardFtp.
            downloadOperation.execute(mClient, new OnRemoteOperationListener() {
                        @Override
                        public void onRemoteOperationFinish(RemoteOperation operation, RemoteOperationResult result) {
                            // Results from other operation types are ignored and leave the timeout
                            // armed; a download result always cancels it before reporting.
                            if (operation instanceof DownloadRemoteFileOperation) {
                                handler.removeCallbacksAndMessages(null);
                                // Success needs both a successful remote result and non-empty file
                                // text; a null or empty read is reported as an error with a null
                                // message.
                                if (result.isSuccess()) {
                                    String json =com.quanetro.procedures.utilities.Methods.readFromFile(mContext,"MyTemplate");
                                    if (json!=null&&!json.isEmpty())
                                        listener.onJobCardSuccess(json,mId);
                                    else
                                        listener.onJobCardError(null,mId);
                                }else 
                                    listener.onJobCardError(null,mId);
                            }
                        }
                    }, new Handler()
            );
        }else 
            listener.onJobCardError(null,mId);
    }

    /**
     * Fetches one job card as raw text by URL and reports it through onJobCardSuccess. A url
     * containing "cloud" is parsed and only its path, without the leading slash, is sent through
     * the OwnCloud REST client; other urls go whole to the default client. No token or user id is
     * passed to either client here, unlike getRoleJobs.
     */
    public void getJobCard(Context context,Listener _listener, String url, int id){
        this.listener=_listener;
        this.mContext=context;
        this.mId=id;
            try {
                Call<ResponseBody> call;
                if (url.contains("cloud")) {
                    URL urlObj = null;
                    // A malformed url throws MalformedURLException here, which the outer catch
                    // turns into an immediate error.
                    urlObj = new URL(url);
                    String baseUrl = urlObj.getPath();
                    // substring(1, length) drops the first character of the path. Example: a path
                    // of /files/job.json becomes files/job.json. An empty path makes substring(1,
                    // 0) throw, which the outer catch also reports.
                    String firstLetter = baseUrl.substring(1,baseUrl.length());
                    call = RestClient.getOwnCloudClient().getJobCard(firstLetter);
                } else {
                     // Non-cloud urls are passed whole to getJobCard on the client from
                     // RestClient.getClient() with no arguments.
                     call = RestClient.getClient().getJobCard(url);
                }
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try{
                        if (response.isSuccessful()) {
                            // The body is read line by line as UTF-8; readLine strips each
                            // terminator and the loop appends '\n', so "\r\n" endings become "\n"
                            // and the text ends with '\n' whenever the body has at least one line.
                            // Example: a body of {"Id":1} becomes {"Id":1} followed by a newline.
                            InputStream is=response.body().byteStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append('\n');
                            }
                            String jcr= sb.toString();
                            AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: " + url + "  response : " + jcr, Methods.getbasUrl());
                            // The text is empty only for a body with no characters at all; a body
                            // holding just a line break yields "\n" and counts as success.
                            if (!jcr.isEmpty()) {
                                listener.onJobCardSuccess(jcr,mId);
                            }
                            else {
                                listener.onJobCardError(null, mId);
                            }
                        }
                        else {
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), " endPoint: " + url + "  response code : " + response.code() + "  , Request parameters: " + call.request().toString(), Methods.getbasUrl());
                            listener.onJobCardError(null, mId);
                            ErrorUtils.parseError(response);
                        }
                    }catch (Exception e){
                        // Covers a null body on a 2xx reply and read errors on the stream; both
                        // report a null message.
                        AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
                        if (e.getMessage()!=null) {
                            listener.onJobCardError(null, mId);
                        }else {
                            listener.onJobCardError(null, mId);
                        }
                        e.printStackTrace();
                    }

                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable e) {
                        // Transport failures log the url, the failure text and the request line.
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),Methods.getAppVersion(mContext)," endPoint: " + url + "  : " + e.getLocalizedMessage()+"  , Request parameters: "+call.request().toString(),Methods.getbasUrl());
                        listener.onJobCardError(null, mId);
                    }
                });

            } catch (Exception e) {
                // Reached synchronously, before getJobCard returns, for errors raised while
                // building the call, such as a bad url or an empty path.
                listener.onJobCardError(null, mId);
            }

    }



    /**
     * Callback contract shared by all download paths; the int argument is the stored id.
     * onJobCardSuccess carries raw file or body text, onJobCardListSuccess carries the parsed
     * result of getRoleJobs, and onJobCardError gets a null message on most paths, a string
     * resource for the timeout or disabled upload, or a fixed text when no upload option is found.
     */
    public interface Listener{
        void onJobCardSuccess(String response, int id);
        void onJobCardError(String message,int id);
        void onJobCardListSuccess(RoleJobs roleJobs,int id);
    }



    /**
     * Turns a GetRoleJobs reply into a RoleJobs. Expected shape: an object with ResultCode and,
     * for "200", a Data object holding AssignedJobs (mapped to JobCardReference) and AvailableJobs
     * (mapped to JobCardTemplate). Returns null unless the text is a JSON object whose ResultCode
     * is "200" and whose Data is an object; once Data is accepted the result is non-null even if
     * both arrays are absent or empty.
     */
    private RoleJobs parseRoleJobs(String data){
        // Extract Data from the json string
        RoleJobs roleJobs=null;
        try {
            // nextValue reads only the first JSON value, so a reply that is an array or a bare
            // string returns null without further work; the text is then parsed a second time into
            // jsonRootObject.
            if (new JSONTokener(data).nextValue() instanceof JSONObject) {
                JSONObject jsonRootObject = new JSONObject(data);
                // isNull is true both for a missing key and for an explicit JSON null.
                if (!jsonRootObject.isNull("ResultCode")) {
                    // Android's org.json getString coerces numbers to text, so a ResultCode of 200
                    // or "200" both match.
                    if ("200".equalsIgnoreCase(jsonRootObject.getString("ResultCode"))) {
                        if (!jsonRootObject.isNull("Data") && jsonRootObject.get("Data") instanceof JSONObject) {
                            JSONObject jsonObject = jsonRootObject.getJSONObject("Data");
                            roleJobs= new RoleJobs();
                            if (!jsonObject.isNull("AssignedJobs") && jsonObject.get("AssignedJobs") instanceof JSONArray) {
                                JSONArray jsonArray = jsonObject.getJSONArray("AssignedJobs");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    List<JobCardReference> jobCardReferenceList = new ArrayList<>();
                                    // The loop walks from last to first, so the list is stored in
                                    // reverse of the JSON order. Example: AssignedJobs [A, B, C]
                                    // becomes [C, B, A].
                                    for (int i = jsonArray.length()-1; i >= 0 ; i--) {
                                        JSONObject jo =jsonArray.getJSONObject(i);
                                        // An element that is not an object makes getJSONObject
                                        // throw; the catch at the end then returns this RoleJobs
                                        // with neither list set, since AvailableJobs is never
                                        // reached.
                                        if (jo!=null) {
                                            JobCardReference jobCardRef= new JobCardReference();
                                            // Each key is optional: a missing or null key leaves
                                            // that property at whatever a new JobCardReference
                                            // starts with.
                                            if (!jo.isNull("Id")) {
                                                jobCardRef.setId(jo.getInt("Id"));
                                            }
                                            if (!jo.isNull("ReferenceId")) {
                                                jobCardRef.setReferenceId(jo.getInt("ReferenceId"));
                                            }
                                            if (!jo.isNull("Name")) {
                                                jobCardRef.setName(jo.getString("Name"));
                                            }
                                            if (!jo.isNull("Image")) {
                                                jobCardRef.setImage(jo.getString("Image"));
                                            }
                                            if (!jo.isNull("Description")) {
                                                jobCardRef.setDescription(jo.getString("Description"));
                                            }
                                            if (!jo.isNull("Url")) {
                                                jobCardRef.setUrl(jo.getString("Url"));
                                            }
                                            if (!jo.isNull("TemplateUrl")) {
                                                jobCardRef.setTemplateUrl(jo.getString("TemplateUrl"));
                                            }
                                            if (!jo.isNull("RoleId")) {
                                                jobCardRef.setRoleId(jo.getInt("RoleId"));
                                            }
                                            if (!jo.isNull("DateAssigned")) {
                                                // DateAssigned is read as a long and stored through
                                                // setDateTime.
                                                jobCardRef.setDateTime(jo.getLong("DateAssigned"));
                                            }
                                            if (!jo.isNull("ModuleId")) {
                                                jobCardRef.setModuleId(jo.getInt("ModuleId"));
                                            }
                                            if (!jo.isNull("StationId")) {
                                                jobCardRef.setStationId(jo.getInt("StationId"));
                                            }
                                            if (!jo.isNull("JobStatus")) {
                                                jobCardRef.setJobcardStatus(jo.getInt("JobStatus"));
                                            }
                                            jobCardReferenceList.add(jobCardRef);
                                        }
                                    }
                                    // Set only when the array had at least one element; an empty
                                    // array leaves the list unset rather than empty.
                                    roleJobs.setJobCardReferenceList(jobCardReferenceList);
                                }
                            }
                            // AvailableJobs is handled like AssignedJobs, also in reverse order,
                            // but reads only Id, Name, Image, Description, ModuleId and StationId.
                            if (!jsonObject.isNull("AvailableJobs") && jsonObject.get("AvailableJobs") instanceof JSONArray) {
                                JSONArray jsonArray = jsonObject.getJSONArray("AvailableJobs");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    List<JobCardTemplate> jobCardTemplateList = new ArrayList<>();
                                    for (int i = jsonArray.length() -1 ; i >= 0  ; i--) {
                                        JSONObject jo =jsonArray.getJSONObject(i);
                                        if (jo!=null) {
                                            JobCardTemplate jobCardTemplate= new JobCardTemplate();
                                            if (!jo.isNull("Id")) {
                                                jobCardTemplate.setId(jo.getInt("Id"));
                                            }
                                            if (!jo.isNull("Name")) {
                                                jobCardTemplate.setName(jo.getString("Name"));
                                            }
                                            if (!jo.isNull("Image")) {
                                                jobCardTemplate.setImage(jo.getString("Image"));
                                            }
                                            if (!jo.isNull("Description")) {
                                                jobCardTemplate.setDescription(jo.getString("Description"));
                                            }
                                            if (!jo.isNull("ModuleId")) {
                                                jobCardTemplate.setModuleId(jo.getInt("ModuleId"));
                                            }
                                            if (!jo.isNull("StationId")) {
                                                jobCardTemplate.setStationId(jo.getInt("StationId"));
                                            }
                                            jobCardTemplateList.add(jobCardTemplate);
                                        }
                                    }
                                    roleJobs.setJobCardTemplateList(jobCardTemplateList);
                                }
                            }
                        }
                    }else if ("300".equalsIgnoreCase(jsonRootObject.getString("ResultCode"))) {
                        // A "300" ResultCode shows a dialog through Auth.showMessageOK whose
                        // button calls Auth.goToLogin; the method still returns null, so
                        // getRoleJobs reports an error as well. The dialog uses the mContext
                        // field, not the getRoleJobs local. Any other ResultCode returns null with
                        // no dialog.
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                Auth.goToLogin(mContext);
                            }
                        });
                    }
                } }
        } catch (Exception e) {
            e.printStackTrace();
        }return roleJobs;
    }



    /**
     * Builds a JobCard from one job card JSON object: top-level fields, an optional Customer
     * object and a Procedures array whose entries become BaseClass subclasses by their Type code.
     * Returns null only when the text is not a JSON object or parsing fails before the JobCard is
     * created; a later error returns the card filled so far.
     */
    private JobCard parseJobcardDebug(String data){
        // Extract Data from the json string
        JobCard jobCard=null;
        try {
            if (new JSONTokener(data).nextValue() instanceof JSONObject) {
                JSONObject jsonObject = new JSONObject(data);
                jobCard= new JobCard();
                if (!jsonObject.isNull("Id")) {
                    jobCard.setId(jsonObject.getInt("Id"));
                }
                if (!jsonObject.isNull("ReferenceId")) {
                    jobCard.setReferenceId(jsonObject.getInt("ReferenceId"));
                }
                if (!jsonObject.isNull("RoleId")) {
                    // RoleId is stored through setUserId, as in every procedure builder below.
                    jobCard.setUserId(jsonObject.getInt("RoleId"));
                }
                if (!jsonObject.isNull("DateTime")) {
                    jobCard.setDateTime(jsonObject.getLong("DateTime"));
                }
                if (!jsonObject.isNull("Type")) {
                    jobCard.setType(jsonObject.getString("Type"));
                }
                if (!jsonObject.isNull("Title")) {
                    jobCard.setTitle(jsonObject.getString("Title"));
                }
                if (!jsonObject.isNull("Description")) {
                    jobCard.setDescription(jsonObject.getString("Description"));
                }
                if (!jsonObject.isNull("ModuleId")) {
                    jobCard.setModuleId(jsonObject.getInt("ModuleId"));
                }
                if (!jsonObject.isNull("StationId")) {
                    jobCard.setStationId(jsonObject.getInt("StationId"));
                }
                if (!jsonObject.isNull("ImageUrl")) {
                    jobCard.setImageUrl(jsonObject.getString("ImageUrl"));
                }
                if (!jsonObject.isNull("Lat")) {
                    // Lat and Long are read as doubles; a value that cannot be read as a number
                    // throws and stops reading the remaining top-level keys.
                    jobCard.setLat(jsonObject.getDouble("Lat"));
                }
                if (!jsonObject.isNull("Long")) {
                    jobCard.setLong(jsonObject.getDouble("Long"));
                }
                if (!jsonObject.isNull("ReportURL")) {
                    jobCard.setReportURL(jsonObject.getString("ReportURL"));
                }
                // A Customer that is absent, null or not an object leaves the card's customer
                // unset.
                if (!jsonObject.isNull("Customer")&& jsonObject.get("Customer") instanceof JSONObject) {
                    JSONObject customer = jsonObject.getJSONObject("Customer");
                    Customer c = new Customer();
                    if (!customer.isNull("FirstName")) {
                        c.setFirstName(customer.getString("FirstName"));
                    }
                    if (!customer.isNull("LastName")) {
                        c.setLastName(customer.getString("LastName"));
                    }
                    if (!customer.isNull("Email")) {
                        c.setEmail(customer.getString("Email"));
                    }
                    if (!customer.isNull("Phone")) {
                        c.setPhone(customer.getString("Phone"));
                    }
                    if (!customer.isNull("Phone")) {
                        c.setPhone(customer.getString("Phone"));
                    }
                    if (!customer.isNull("RefId")) {
                        c.setRefId(customer.getInt("RefId"));
                    }
                    if (!customer.isNull("Notes")) {
                        c.setNotes(customer.getString("Notes"));
                    }
                    if (!customer.isNull("Address")) {
                        c.setAddress(customer.getString("Address"));
                    }
                    jobCard.setCustomer(c);
                }
                // Procedures stays null unless the array exists and has at least one element.
                jobCard.setProcedures(null);
                if (!jsonObject.isNull("Procedures")&& jsonObject.get("Procedures") instanceof JSONArray) {
                    JSONArray procedures = jsonObject.getJSONArray("Procedures");
                    if (procedures.length()>0){
                        List<BaseClass> baseClassList= new ArrayList<>();
                        // Forward loop, so procedures keep their JSON order, unlike the reversed
                        // lists in parseRoleJobs.
                        for (int i = 0; i < procedures.length(); i++) {
                            JSONObject jo =procedures.getJSONObject(i);
                            // Entries without a Type, or with a code not listed, are skipped. Each
                            // builder catches its own errors and returns an object filled up to
                            // the failing key, so one bad field does not drop its entry. A
                            // non-object element makes getJSONObject throw, which leaves
                            // Procedures null for the whole card. Example: Types TXT, XYZ, NUM
                            // give a list of a Text and a Number.
                            if (!jo.isNull("Type")) {
                                // A String switch compares with equals, so codes are
                                // case-sensitive: "txt" falls to default.
                                switch (jo.getString("Type")){
                                    case "IMG":baseClassList.add(getImage(jo));break;
                                    case "IMGS":baseClassList.add(getMultipleImages(jo));break;
                                    case "LOC":baseClassList.add(getLocation(jo));break;
                                    case "BC":baseClassList.add(getBarcode(jo));break;
                                    case "VDO":baseClassList.add(getVideo(jo));break;
                                    case "TXT":baseClassList.add(getText(jo));break;
                                    case "NUM":baseClassList.add(getNumber(jo));break;
                                    case "DATE":baseClassList.add(getDate(jo));break;
                                    case "SSR":baseClassList.add(getSingleSelect(jo));break;
                                    case "MSC":baseClassList.add(getMultiSelect(jo));break;
                                    case "MSG":baseClassList.add(getMessage(jo));break;
                                    case "RGX":baseClassList.add(getRegex(jo));break;
                                    default:break;
                                }
                            }
                        }
                        jobCard.setProcedures(baseClassList);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return jobCard;
    }

    /**
     * Builds an Image from the keys shared by all procedure builders (Id, RoleId, DateTime, Type,
     * Title, Description, CanSkip, Lat, Long, NeedLOC) plus ImageUrl and ImageData. Keys are read
     * in order and any exception stops reading, so keys after a bad one stay unset while the
     * object is still returned.
     */
    private Image getImage(JSONObject jo){
        // Extract Data from the json string
        Image image =null;
        try {
                        image= new Image();
                        if (!jo.isNull("Id")) {
                            image.setId(jo.getInt("Id"));
                        }
                        if (!jo.isNull("RoleId")) {
                            image.setUserId(jo.getInt("RoleId"));
                        }
                        if (!jo.isNull("DateTime")) {
                            image.setDateTime(jo.getLong("DateTime"));
                        }
                        if (!jo.isNull("Type")) {
                            image.setType(jo.getString("Type"));
                        }
                        if (!jo.isNull("Title")) {
                            image.setTitle(jo.getString("Title"));
                        }
                        if (!jo.isNull("Description")) {
                            image.setDescription(jo.getString("Description"));
                        }
                        if (!jo.isNull("CanSkip")) {
                            // getBoolean throws for a value it cannot read as a boolean, which
                            // ends reading for this object.
                            image.setCanSkip(jo.getBoolean("CanSkip"));
                        }
                        if (!jo.isNull("Lat")) {
                            image.setLat(jo.getDouble("Lat"));
                        }
                        if (!jo.isNull("Long")) {
                            image.setLong(jo.getDouble("Long"));
                        }
                        if (!jo.isNull("ImageUrl")) {
                            image.setImageUrl(jo.getString("ImageUrl"));
                        }
                        if (!jo.isNull("ImageData")) {
                            image.setImageData(jo.getString("ImageData"));
                        }
                        if (!jo.isNull("NeedLOC")) {
                            image.setNeedLOC(jo.getBoolean("NeedLOC"));
                        }
        } catch (Exception e) {
            e.printStackTrace();
        }return image;
    }

    /**
     * Builds a MultipleImages from the shared keys plus an Images array of ImageItems, kept in
     * JSON order. It is static and reads nothing from the instance.
     */
    private static MultipleImages getMultipleImages(JSONObject jo){
        // Extract Data from the json string
        MultipleImages multipleImages =null;
        try {
            multipleImages= new MultipleImages();
            if (!jo.isNull("Id")) {
                multipleImages.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                multipleImages.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                multipleImages.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                multipleImages.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                multipleImages.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                multipleImages.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                multipleImages.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                multipleImages.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                multipleImages.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("NeedLOC")) {
                multipleImages.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
            if (!jo.isNull("Images")&& jo.get("Images") instanceof JSONArray) {
                JSONArray imageItems = jo.getJSONArray("Images");
                // An empty Images array leaves the list unset; a non-object element throws, so no
                // list is set while the shared keys already read remain.
                if (imageItems.length()>0){
                    List<ImageItems> ii= new ArrayList<>();
                    for (int i = 0; i < imageItems.length(); i++) {
                        JSONObject imageitem =imageItems.getJSONObject(i);
                        ImageItems imageItems1= new ImageItems();
                        // Each item key is optional; an item with none of them still adds an empty
                        // ImageItems.
                        if (!imageitem.isNull("ImageUrl")) {
                            imageItems1.setImageUrl(imageitem.getString("ImageUrl"));
                        }
                        if (!imageitem.isNull("ImageData")) {
                            imageItems1.setImageData(imageitem.getString("ImageData"));
                        }
                        if (!imageitem.isNull("Description")) {
                            imageItems1.setDescription(imageitem.getString("Description"));
                        }
                       ii.add(imageItems1);
                    }
                    multipleImages.setImageItemsList(ii);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return multipleImages;
    }

    /**
     * Builds a Location from the shared keys plus AddressLine1, AddressLine2 and the
     * lower-case-initial key isManuallyPicked, stored through setManuallyPicked.
     */
    private Location getLocation(JSONObject jo){
        // Extract Data from the json string
        Location location =null;
        try {
            location= new Location();
            if (!jo.isNull("Id")) {
                location.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                location.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                location.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                location.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                location.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                location.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                location.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                location.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                location.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("AddressLine1")) {
                location.setAddressLine1(jo.getString("AddressLine1"));
            }
            if (!jo.isNull("AddressLine2")) {
                location.setAddressLine2(jo.getString("AddressLine2"));
            }
            if (!jo.isNull("isManuallyPicked")) {
                location.setManuallyPicked(jo.getBoolean("isManuallyPicked"));
            }
            if (!jo.isNull("NeedLOC")) {
                location.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return location;
    }

    /**
     * Builds a BarCode from the shared keys plus the Barcode text and ImageUrl and ImageData.
     */
    private BarCode getBarcode(JSONObject jo){
        // Extract Data from the json string
        BarCode barCode =null;
        try {
            barCode= new BarCode();
            if (!jo.isNull("Id")) {
                barCode.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                barCode.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                barCode.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                barCode.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                barCode.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                barCode.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                barCode.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                barCode.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                barCode.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("Barcode")) {
                barCode.setBarcode(jo.getString("Barcode"));
            }
            if (!jo.isNull("ImageUrl")) {
                barCode.setImageUrl(jo.getString("ImageUrl"));
            }
            if (!jo.isNull("ImageData")) {
                barCode.setImageData(jo.getString("ImageData"));
            }
            if (!jo.isNull("NeedLOC")) {
                barCode.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return barCode;
    }

    /**
     * Builds a VideoAbility from the shared keys plus VideoUrl, VideoData and Duration.
     */
    private VideoAbility getVideo(JSONObject jo){
        // Extract Data from the json string
        VideoAbility videoAbility =null;
        try {
            videoAbility= new VideoAbility();
            if (!jo.isNull("Id")) {
                videoAbility.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                videoAbility.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                videoAbility.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                videoAbility.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                videoAbility.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                videoAbility.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                videoAbility.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                videoAbility.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                videoAbility.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("VideoUrl")) {
                videoAbility.setVideoUrl(jo.getString("VideoUrl"));
            }
            if (!jo.isNull("VideoData")) {
                videoAbility.setVideoData(jo.getString("VideoData"));
            }
            if (!jo.isNull("Duration")) {
                // getInt truncates a fractional number, so a Duration of 12.9 is stored as 12.
                videoAbility.setDuration(jo.getInt("Duration"));
            }
            if (!jo.isNull("NeedLOC")) {
                videoAbility.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return videoAbility;
    }

    /**
     * Builds a Text from the shared keys plus the entered Text value.
     */
    private Text getText(JSONObject jo){
        // Extract Data from the json string
        Text text =null;
        try {
            text= new Text();
            if (!jo.isNull("Id")) {
                text.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                text.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                text.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                text.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                text.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                text.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                text.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                text.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                text.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("Text")) {
                text.setText(jo.getString("Text"));
            }
            if (!jo.isNull("NeedLOC")) {
                text.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return text;
    }

    /**
     * Builds the package's own Number model; the fully qualified name keeps it apart from
     * java.lang.Number, which Java imports implicitly.
     */
    private com.quanetro.procedures.models.Number getNumber(JSONObject jo){
        // Extract Data from the json string
        com.quanetro.procedures.models.Number number =null;
        try {
            number =new  com.quanetro.procedures.models.Number();
            if (!jo.isNull("Id")) {
                number.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                number.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                number.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                number.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                number.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                number.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                number.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                number.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                number.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("Number")) {
                // Number is read as a double and wrapped in new BigDecimal(double), which keeps
                // the exact binary value: 2.5 stays 2.5, but 0.1 becomes
                // 0.1000000000000000055511151231257827021181583404541015625.
                number.setNumber(new BigDecimal(jo.getDouble("Number")));
            }
            if (!jo.isNull("NeedLOC")) {
                number.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return number;
    }

    /**
     * Builds the package's Date model from the shared keys plus SelectedDate, read as a long.
     */
    private Date getDate(JSONObject jo){
        // Extract Data from the json string
        Date date =null;
        try {
            date =new  Date();
            if (!jo.isNull("Id")) {
                date.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                date.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                date.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                date.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                date.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                date.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                date.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                date.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                date.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("SelectedDate")) {
                date.setSelectedDate(jo.getLong("SelectedDate"));
            }
            if (!jo.isNull("NeedLOC")) {
                date.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return date;
    }

    /**
     * Builds a SingleSelect from the shared keys plus SelectedId, SelectedValue and
     * ShortDescription, and an OptionList of Options.
     */
    private SingleSelect getSingleSelect(JSONObject jo){
        // Extract Data from the json string
        SingleSelect singleSelect =null;
        try {
            singleSelect =new  SingleSelect();
            if (!jo.isNull("Id")) {
                singleSelect.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                singleSelect.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                singleSelect.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                singleSelect.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                singleSelect.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                singleSelect.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                singleSelect.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                singleSelect.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                singleSelect.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("SelectedId")) {
                singleSelect.setSelectedId(jo.getInt("SelectedId"));
            }
            if (!jo.isNull("SelectedValue")) {
                singleSelect.setSelectedValue(jo.getString("SelectedValue"));
            }
            if (!jo.isNull("ShortDescription")) {
                singleSelect.setShortDescription(jo.getString("ShortDescription"));
            }
            if (!jo.isNull("NeedLOC")) {
                singleSelect.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
            // Options keep JSON order; an entry with neither OptionId nor OptionText still adds an
            // empty Options, and an empty array leaves the list unset.
            if (!jo.isNull("OptionList")&& jo.get("OptionList") instanceof JSONArray) {
                JSONArray optionItems = jo.getJSONArray("OptionList");
                if (optionItems.length()>0){
                    List<Options> op= new ArrayList<>();
                    for (int i = 0; i < optionItems.length(); i++) {
                        JSONObject options =optionItems.getJSONObject(i);
                        Options optionItems1= new Options();
                        if (!options.isNull("OptionId")) {
                            optionItems1.setOptionId(options.getInt("OptionId"));
                        }
                        if (!options.isNull("OptionText")) {
                            optionItems1.setOptionText(options.getString("OptionText"));
                        }
                        op.add(optionItems1);
                    }
                    singleSelect.setOptionList(op);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return singleSelect;
    }

    /**
     * Builds a MultiSelect from the shared keys plus ShortDescription, SelectedIds, SelectedValues
     * and an OptionList, each list stored in JSON order as read.
     */
    private MultiSelect getMultiSelect(JSONObject jo){
        // Extract Data from the json string
        MultiSelect multiSelect =null;
        try {
            multiSelect =new  MultiSelect();
            if (!jo.isNull("Id")) {
                multiSelect.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                multiSelect.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                multiSelect.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                multiSelect.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                multiSelect.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                multiSelect.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                multiSelect.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                multiSelect.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                multiSelect.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("ShortDescription")) {
                multiSelect.setShortDescription(jo.getString("ShortDescription"));
            }
            if (!jo.isNull("SelectedIds")&& jo.get("SelectedIds") instanceof JSONArray) {
                JSONArray selectedIndices = jo.getJSONArray("SelectedIds");
                if (selectedIndices.length()>0){
                    List<Integer> op= new ArrayList<>();
                    for (int i = 0; i < selectedIndices.length(); i++) {
                        // Each element goes through getInt; a non-numeric entry throws and ends
                        // reading, leaving SelectedIds and every later key unset.
                        op.add(selectedIndices.getInt(i));
                    }
                    multiSelect.setSelectedIndices(op);
                }
            }if (!jo.isNull("SelectedValues")&& jo.get("SelectedValues") instanceof JSONArray) {
                JSONArray selectedValues = jo.getJSONArray("SelectedValues");
                if (selectedValues.length()>0){
                    List<String> op= new ArrayList<>();
                    for (int i = 0; i < selectedValues.length(); i++) {
                        op.add(selectedValues.getString(i));
                    }
                    multiSelect.setSelectedValues(op);
                }
            }
            if (!jo.isNull("NeedLOC")) {
                multiSelect.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
            if (!jo.isNull("OptionList")&& jo.get("OptionList") instanceof JSONArray) {
                JSONArray optionItems = jo.getJSONArray("OptionList");
                if (optionItems.length()>0){
                    List<Options> op= new ArrayList<>();
                    for (int i = 0; i < optionItems.length(); i++) {
                        JSONObject options =optionItems.getJSONObject(i);
                        Options optionItems1= new Options();
                        if (!options.isNull("OptionId")) {
                            optionItems1.setOptionId(options.getInt("OptionId"));
                        }
                        if (!options.isNull("OptionText")) {
                            optionItems1.setOptionText(options.getString("OptionText"));
                        }
                        op.add(optionItems1);
                    }
                    multiSelect.setOptionList(op);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return multiSelect;
    }

    /**
     * Builds a Message from the shared keys plus DelayTime read as a long, MessageBody, the IsHTML
     * flag and ShortDescription.
     */
    private Message getMessage(JSONObject jo){
        // Extract Data from the json string
        Message message =null;
        try {
            message = new Message();
            if (!jo.isNull("Id")) {
                message.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                message.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                message.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                message.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                message.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                message.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                message.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                message.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                message.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("DelayTime")) {
                message.setDelayTime(jo.getLong("DelayTime"));
            }
            if (!jo.isNull("MessageBody")) {
                message.setMessageBody(jo.getString("MessageBody"));
            }
            if (!jo.isNull("IsHTML")) {
                message.setIsHTML(jo.getBoolean("IsHTML"));
            }
            if (!jo.isNull("ShortDescription")) {
                message.setShortDescription(jo.getString("ShortDescription"));
            }
            if (!jo.isNull("NeedLOC")) {
                message.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return message;
    }

    /**
     * Builds a Regex from the shared keys plus the pattern text, HintText and Value; the pattern
     * is stored as a string and not compiled here, so an invalid pattern does not fail parsing.
     */
    private Regex getRegex(JSONObject jo){
        // Extract Data from the json string
        Regex regex =null;
        try {
            regex = new Regex();
            if (!jo.isNull("Id")) {
                regex.setId(jo.getInt("Id"));
            }
            if (!jo.isNull("RoleId")) {
                regex.setUserId(jo.getInt("RoleId"));
            }
            if (!jo.isNull("DateTime")) {
                regex.setDateTime(jo.getLong("DateTime"));
            }
            if (!jo.isNull("Type")) {
                regex.setType(jo.getString("Type"));
            }
            if (!jo.isNull("Title")) {
                regex.setTitle(jo.getString("Title"));
            }
            if (!jo.isNull("Description")) {
                regex.setDescription(jo.getString("Description"));
            }
            if (!jo.isNull("CanSkip")) {
                regex.setCanSkip(jo.getBoolean("CanSkip"));
            }
            if (!jo.isNull("Lat")) {
                regex.setLat(jo.getDouble("Lat"));
            }
            if (!jo.isNull("Long")) {
                regex.setLong(jo.getDouble("Long"));
            }
            if (!jo.isNull("Regex")) {
                regex.setRegex(jo.getString("Regex"));
            }
            if (!jo.isNull("HintText")) {
                regex.setHintText(jo.getString("HintText"));
            }
            if (!jo.isNull("Value")) {
                regex.setValue(jo.getString("Value"));
            }
            if (!jo.isNull("NeedLOC")) {
                regex.setNeedLOC(jo.getBoolean("NeedLOC"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }return regex;
    }

}
