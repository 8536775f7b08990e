/*
 * Assigns job cards to roles through a REST service, in two flows. In the first flow, postAssign
 * writes a local file to an FTP server under a directory built from the upload option, module code
 * and station code. It then posts the resulting ftp URL together with the assignment details
 * (postAssignTo). In the second flow, postAssignOne or the postAssign overload posts an Assign
 * request directly and parses the server's reply. Every outcome reaches the caller through
 * Listener, tagged with the fixed id. The request details live in instance fields that each public
 * call overwrites and that async tasks read later, so overlapping calls on one instance mix their
 * data.
 */
package dev.android.create_and_assign.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.R;
import com.quanetro.procedures.managers.UploadJobCardManager;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.utilities.Methods;
import com.google.gson.JsonElement;

import dev.android.create_and_assign.restservices.RestClient;
import dev.android.create_and_assign.restservices.jsonpostobjects.Assign;
import dev.android.create_and_assign.restservices.jsonpostobjects.AssignTo;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssignManager implements UploadJobCardManager.Listener {


    /**
     * Passed unchanged with every Listener callback; no shown code reassigns it.
     */
    private int id = 12;
    /**
     * Only upload() touches this, decrementing it while it is non-negative; from its initial -1
     * the guard leaves it at -1.
     */
    int length = -1;

    private Listener listener;
    private Context mContext;

    /**
     * Set by upload() to the job card id as text; FTPUploadAsyncFileOne reads it at run time as
     * both the last directory segment and the remote file name.
     */
    private String fileName;

    /**
     * First row of UploadOption.listAll, chosen just before an upload task is created; both task
     * constructors copy server, credentials and directory from it, so it must be set before either
     * is constructed.
     */
    private UploadOption mUploadOption;


    /**
     * Ids parsed by parseAssignOne from the last postAssignOne reply; null when that reply had no
     * usable Data array.
     */
    Integer[] result = null;
    JobCard jobcard = null;

    /**
     * ResultString of the most recently parsed reply; each parse resets it to null first, and it
     * is passed to onAssignError when the ResultCode is not 200, so the listener may get null.
     */
    String message = null;

    /**
     * These request fields are copied from the latest postAssign or postAssignOne call.
     * FTPUploadAsyncFile.onPostExecute reads them when the upload ends, not when it starts.
     */
    private List<Integer> roleId;
    private Integer moduleId;
    private Integer stationId;
    private String name;
    private String description;
    private String sCode;
    private String mCode;
    private Integer refId;

    /**
     * Stores the request, then starts the FTP upload of url only if the upload preference is on,
     * an UploadOption row exists and url is non-null; any failed check reports ErrorInResponse at
     * once. user_id is kept as refId for the later AssignTo. The method returns before the upload
     * runs; the outcome arrives through listener.
     */
    public void postAssign(Context context, Listener listener, List<Integer> roleId, File url, Integer module_id, String module_code, Integer station_id, String station_code, String name, String description, Integer user_id) throws JSONException {

        this.mContext = context;
        this.listener = listener;
        this.roleId = roleId;
        this.moduleId = module_id;
        this.stationId = station_id;
        this.name = name;
        this.description = description;
        mCode = module_code;
        sCode = station_code;
        this.refId = user_id;
        if (Preferences.getHasUpload(context)) {

            List<UploadOption> mUploadOptions = UploadOption.listAll(UploadOption.class);

            if ((mUploadOptions != null) && (mUploadOptions.size() > 0)) {
                mUploadOption = mUploadOptions.get(0);
                if (url != null) {
                    // The task constructor runs on this thread and calls replace on name, so a
                    // null name throws NullPointerException out of this method instead of reaching
                    // the listener.
                    new FTPUploadAsyncFile().execute(url);
                } else {
                    listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
                }
            } else {
                listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
            }
        } else {
            listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
        }
    }

    int jobID;
    /**
     * Stores the request and job card, then posts an Assign built from roleId, userId, the current
     * time formatted by Methods.fromMilliTo, refId and journeyId. Unlike postAssign, the userId
     * argument goes into the request while refId is what is stored. Both the token and the user id
     * from Preferences are required because RestClient is built with them; if either is missing,
     * ErrorInResponse is reported without any network call.
     */
    public void postAssignOne(Context mContext,
                              final Listener listener,
                              List<Integer> roleId,
                              JobCard jobcard,
                              Integer moduleId,
                              String mCode,
                              Integer stationId,
                              String sCode,
                              String name,
                              String description,
                              Integer userId,
                              Integer refId,
                              String journeyId) throws JSONException {

        this.mContext = mContext;
        this.listener = listener;
        this.roleId = roleId;
        this.moduleId = moduleId;
        this.stationId = stationId;
        this.name = name;
        this.description = description;
        this.mCode = mCode;
        this.sCode = sCode;
        this.refId = refId;
        this.jobcard = jobcard;
        if ((Preferences.getToken_2(mContext) != null) && (Preferences.getUserId(mContext)) != null) {

            final Assign assignFrom = new Assign(roleId,userId,Methods.fromMilliTo(System.currentTimeMillis()),refId,journeyId);
            Call<JsonElement> call = RestClient.getClient(mContext, Preferences.getToken_2(mContext), Preferences.getUserId(mContext)).postAssign(assignFrom);
            call.enqueue(new Callback<JsonElement>() {

                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    // For a 2xx reply, the body's text is logged and parsed by parseAssignOne. A
                    // non-null Id array means success; otherwise the listener gets the server's
                    // ResultString, or null.
                    if (response.isSuccessful()) {
                        String result = response.body().toString();
                        AppLogger.addLog("APISuccess ", Preferences.getUserId(AssignManager.this.mContext),
                                co.quanetro.apputils.Methods.getAppVersion(AssignManager.this.mContext), " endPoint: AssignJobCardToWithDescription " + " response : " + result, co.quanetro.apputils.Methods.getbasUrl());
                        if (result != null) {
                            AssignManager.this.result = parseAssignOne(result);
                            if (AssignManager.this.result != null) {
                                listener.onAssignSuccess(id);
                            } else {
                                listener.onAssignError(message, id);
                            }
                        } else {
                            AppLogger.addLog("APIFailure", Preferences.getUserId(AssignManager.this.mContext),
                                    co.quanetro.apputils.Methods.getAppVersion(AssignManager.this.mContext), " endPoint: AssignJobCardToWithDescription " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());
                            listener.onAssignError(AssignManager.this.mContext.getString(R.string.ErrorInResponse), id);
                        }
                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(AssignManager.this.mContext),
                                co.quanetro.apputils.Methods.getAppVersion(AssignManager.this.mContext), " endPoint: AssignJobCardToWithDescription " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());
                        // Non-2xx HTTP status: the request is logged, but the listener gets a null
                        // message, not a localized one.
                        listener.onAssignError(null, id);
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    AppLogger.addLog("APIFailure", Preferences.getUserId(AssignManager.this.mContext),
                            co.quanetro.apputils.Methods.getAppVersion(AssignManager.this.mContext), " endPoint: AssignJobCardToWithDescription " + " " + ": " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());
                    // Transport failure of any kind, not only a timeout, is reported with the
                    // request_time_out string from this module's own resources.
                    listener.onAssignError(AssignManager.this.mContext.getString(dev.android.create_and_assign.R.string.request_time_out), id);

                }
            });
        } else {
            listener.onAssignError(this.mContext.getString(R.string.ErrorInResponse), id);
        }
    }

    /**
     * These four UploadJobCardManager callbacks have empty bodies, so the result of the
     * postJobCard started by FTPUploadAsyncFileOne produces no Listener callback from this class.
     */
    @Override
    public void onPostCardSuccess(MyJobCards jobcard) {

    }

    @Override
    public void onPostCardError(MyJobCards jobcard) {

    }

    @Override
    public void onPostCardUrlSuccess(MyJobCards jobcard) {

    }

    @Override
    public void onPostCardUrlError() {

    }

    /**
     * Uploads a job card file named after the outer fileName, then hands its ftp URL to
     * UploadJobCardManager.postJobCard with this manager as the callback target. The constructor
     * snapshots connection settings and codes; fileName is read from the outer field while the
     * task runs.
     */
    private class FTPUploadAsyncFileOne extends AsyncTask<File, Void, String> {

        String SERVER, USERNAME, PASSWORD, DIR;
        String module, station;

        FTPUploadAsyncFileOne() {
            SERVER = mUploadOption.server;
            USERNAME = mUploadOption.username;
            PASSWORD = mUploadOption.password;
            DIR = mUploadOption.directory;
            module = mCode;
            station = sCode;
        }

        @Override
        protected String doInBackground(File... arg0) {
            try {
                FTPClient mFTPClient = new FTPClient();
                mFTPClient.connect(SERVER);
                mFTPClient.login(USERNAME, PASSWORD);
                String filePath = DIR;
                if (module != null && !"0".equalsIgnoreCase(module)) {
                    if (filePath == null || filePath.equalsIgnoreCase("")) {
                        filePath = module;
                    } else {
                        filePath = filePath + "/" + module;
                    }
                }
                if (station != null && !"0".equalsIgnoreCase(station)) {
                    filePath = filePath + "/" + station;
                }

                if (fileName != null && !"0".equalsIgnoreCase(fileName)) {
                    filePath = filePath + "/" + fileName;
                }

                // The last reply code here is the one from login, so a rejected login skips
                // directory creation and returns null.
                if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                    boolean isFolderCreatedOrExists = Methods.makeDirectories(mFTPClient, filePath);
                    if (isFolderCreatedOrExists) {
                        // Binary mode sends the file bytes unchanged. Passive mode is set before
                        // storeFile so that the client opens the data connection.
                        mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                        FileInputStream srcFileStream = new FileInputStream(
                                arg0[0]);
                        mFTPClient.enterLocalPassiveMode();
                        // storeFile returns false when the server refuses the transfer, which
                        // leads to a null result below.
                        Boolean result = mFTPClient.storeFile(fileName + ".json",
                                srcFileStream);
                        srcFileStream.close();
                        mFTPClient.logout();
                        mFTPClient.disconnect();

                        if (result) {
                            // URL handed on with read-only credentials embedded
                            return "ftp://FTP_USER:FTP_PASSWORD@" + SERVER + "/" + filePath + "/" + fileName + ".json";
                        } else {
                            return null;
                        }

                    } else {
                        mFTPClient.logout();
                        mFTPClient.disconnect();
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    UploadJobCardManager mUploadJobCardManager = new UploadJobCardManager();
                    mUploadJobCardManager.postJobCard(mContext, AssignManager.this, fileName, result);

                } catch (Exception e) {
                    listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
                }
            }
            else {
                listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
            }
        }
    }

    /**
     * Names the upload after the job card id, for example 57 gives fileName "57" and then
     * "57.json" on the server. It writes the job card locally via Methods.getFile and starts
     * FTPUploadAsyncFileOne. The preference, upload-option and file checks match postAssign, and
     * each failure reports ErrorInResponse. fileName must be set before the task starts because
     * the task reads it while running.
     */
    private void upload(Integer jobcard_of_assign, JobCard jobcard) {

        if (length >= 0) {
            length -= 1;
        }
        fileName = String.valueOf(jobcard_of_assign);
        jobcard.setId(jobcard_of_assign);
        if (Preferences.getHasUpload(mContext)) {

            List<UploadOption> mUploadOptions = UploadOption
                    .listAll(UploadOption.class);

            if ((mUploadOptions != null) && (mUploadOptions.size() > 0)) {
                mUploadOption = mUploadOptions.get(0);
                File url = Methods.getFile(mContext, fileName, jobcard);
                if (url != null) {
                    new FTPUploadAsyncFileOne().execute(url);
                } else {
                    listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
                }
            } else {
                listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
            }
        } else {
            listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
        }
    }


    /**
     * Uploads the caller's file under a name derived from the request name, then posts an AssignTo
     * carrying the returned ftp URL. Path rules match FTPUploadAsyncFileOne, but the returned URL
     * has no credentials in it.
     */
    private class FTPUploadAsyncFile extends AsyncTask<File, Void, String> {

        /**
         * This fileName shadows the outer field, so upload() cannot change the name this task
         * uses.
         */
        String SERVER, USERNAME, PASSWORD, DIR, fileName;
        String module, station;

        FTPUploadAsyncFile() {
            SERVER = mUploadOption.server;
            USERNAME = mUploadOption.username;
            PASSWORD = mUploadOption.password;
            DIR = mUploadOption.directory;
            fileName = name;
            // Spaces become underscores so that the name works as one path segment and file name:
            // "Pump check" gives directory ".../Pump_check" and file "Pump_check.json".
            fileName = fileName.replace(" ", "_");
            module = mCode;
            station = sCode;
        }

        @Override
        protected String doInBackground(File... arg0) {
            try {
                FTPClient mFTPClient = new FTPClient();
                mFTPClient.connect(SERVER);
                mFTPClient.login(USERNAME, PASSWORD);
                String filePath = DIR;
                if (module != null && !"0".equalsIgnoreCase(module)) {
                    if (filePath == null || filePath.equalsIgnoreCase("")) {
                        filePath = module;
                    } else {
                        filePath = filePath + "/" + module;
                    }
                }
                if (station != null && !"0".equalsIgnoreCase(station)) {
                    filePath = filePath + "/" + station;
                }

                if (fileName != null && !"0".equalsIgnoreCase(fileName)) {
                    filePath = filePath + "/" + fileName;
                }

                // A failed login leaves a non-positive reply code, and the task returns null
                // without uploading.
                if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
                    boolean isFolderCreatedOrExists = Methods.makeDirectories(
                            mFTPClient, filePath);
                    if (isFolderCreatedOrExists) {
                        mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                        FileInputStream srcFileStream = new FileInputStream(
                                arg0[0]);
                        mFTPClient.enterLocalPassiveMode();
                        Boolean result = mFTPClient.storeFile(fileName + ".json",
                                srcFileStream);
                        srcFileStream.close();
                        mFTPClient.logout();
                        mFTPClient.disconnect();

                        if (result) {
                            return "ftp://" + SERVER + "/" + filePath + "/"
                                    + fileName + ".json";
                        } else {
                            return null;
                        }

                    } else {
                        mFTPClient.logout();
                        mFTPClient.disconnect();
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    AssignTo assignTo = new AssignTo(roleId, moduleId, stationId, name, description, result, Methods.fromMilliTo(System.currentTimeMillis()), refId);
                    postAssignTo(assignTo);
                } catch (Exception e) {
                    listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
                }
            }
            else {
                listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
            }
        }
    }


    /**
     * Posts the URL-based assignment. The same token and user-id check as postAssignOne applies,
     * and success requires parseAssign to return 1.
     */
    private void postAssignTo(AssignTo assignTo) throws JSONException {

        if ((Preferences.getToken_2(mContext) != null) && (Preferences.getUserId(mContext)) != null) {

            Call<JsonElement> call = RestClient.getClient(mContext, Preferences.getToken_2(mContext), Preferences.getUserId(mContext)).postAssignTo(assignTo);
            call.enqueue(new Callback<JsonElement>() {

                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    if (response.isSuccessful()) {

                        String result = response.body().toString();
                        AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext),
                                co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: AssignJobCardUrlTo " + " response : " + result, co.quanetro.apputils.Methods.getbasUrl());

                        // parseAssign returns 1 only for ResultCode "200"; on "300" it has already
                        // shown the re-login dialog before the error callback fires.
                        if (result != null) {
                            if (parseAssign(result) == 1) {
                                listener.onAssignSuccess(id);
                            } else {
                                listener.onAssignError(message, id);
                            }
                        } else {
                            listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
                        }
                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: AssignJobCardUrlTo " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());
                        listener.onAssignError(null, id);
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                            co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: AssignJobCardUrlTo " + " " + ": " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());
                    listener.onAssignError(mContext.getString(dev.android.create_and_assign.R.string.request_time_out), id);
                }
            });
        } else {
            listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
        }

    }


    /**
     * Posts a caller-built Assign and sets only context and listener, leaving the other request
     * fields from earlier calls. Success here depends on ResultCode 200 alone, because parseAssign
     * ignores Data.
     */
    public void postAssign(Context context, final Listener listener, final Assign assignFrom) throws JSONException {

        mContext = context;
        this.listener = listener;

        if ((Preferences.getToken_2(context) != null) && (Preferences.getUserId(context)) != null) {
            Call<JsonElement> call = RestClient.getClient(context, Preferences.getToken_2(context), Preferences.getUserId(context)).postAssign(assignFrom);
            call.enqueue(new Callback<JsonElement>() {

                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    if (response.isSuccessful()) {
                        String result = response.body().toString();
                        AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext),
                                co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: AssignJobCardToWithDescription " + " response : " + result, co.quanetro.apputils.Methods.getbasUrl());
                        if (result != null) {
                            if (parseAssign(result) == 1) {
                                listener.onAssignSuccess(id);
                            } else {
                                listener.onAssignError(message, id);
                            }
                        } else {
                            AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                    co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: AssignJobCardToWithDescription " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());
                            listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
                        }
                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                                co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: AssignJobCardToWithDescription " + " response code : " + response.code() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());
                        listener.onAssignError(null, id);
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {
                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext),
                            co.quanetro.apputils.Methods.getAppVersion(mContext), " endPoint: AssignJobCardToWithDescription " + " " + ": " + t.getLocalizedMessage() + "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());
                    listener.onAssignError(mContext.getString(dev.android.create_and_assign.R.string.request_time_out), id);
                }
            });
        } else {
            listener.onAssignError(mContext.getString(R.string.ErrorInResponse), id);
        }
    }

    /**
     * Returns 1 only when the text is a JSON object whose ResultCode is "200". Example:
     * {"ResultCode":"200","ResultString":"Done"} returns 1 and sets message to "Done". Code "300"
     * shows the Auth message dialog and returns 0. Any other code, a non-object body or a parse
     * exception also returns 0, with message keeping any ResultString read before the failure.
     */
    private Integer parseAssign(String result) {

        message = null;
        Integer flag = 0;
        try {
            if (new JSONTokener(result).nextValue() instanceof JSONObject) {

                JSONObject objectReceived = new JSONObject(result);

                if (!objectReceived.isNull("ResultString")) {
                    message = objectReceived.getString("ResultString");
                }

                if (!objectReceived.isNull("ResultCode")) {

                    if ("200".equalsIgnoreCase(objectReceived
                            .getString("ResultCode"))) {
                        flag = 1;
                    } else if ("300".equalsIgnoreCase(objectReceived
                            .getString("ResultCode"))) {
                        // The dialog is opened from inside parsing, on the thread running the
                        // Retrofit callback. Its OK action calls Auth.goToLogin with whatever
                        // mContext holds when the button is pressed.
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * onAssignError's text is null for HTTP errors or a reply without ResultString; otherwise it
     * holds a server or localized message.
     */
    public interface Listener
    {
        void onAssignSuccess(int id);
        void onAssignError(String result, int id);
    }

    /**
     * Returns the Id of each Data element, in order, only for ResultCode "200" with Data as a
     * JSONArray. Example: Data [{"Id":57},{"Id":58}] returns {57, 58}. An empty Data array returns
     * a zero-length array, which postAssignOne still treats as success. An element without an
     * integer Id makes getInt throw, and the catch returns null. Code "300" behaves as in
     * parseAssign and returns null.
     */
    private Integer[] parseAssignOne(String result) {

        message = null;
        Integer[] array = null;
        try {
            if (new JSONTokener(result).nextValue() instanceof JSONObject) {

                JSONObject objectReceived = new JSONObject(result);

                if (!objectReceived.isNull("ResultString")) {
                    message = objectReceived.getString("ResultString");
                }
                if (!objectReceived.isNull("ResultCode")) {

                    if ("200".equalsIgnoreCase(objectReceived
                            .getString("ResultCode"))) {

                        if (!objectReceived.isNull("Data") && objectReceived.get("Data") instanceof JSONArray) {
                            JSONArray dataRecived = objectReceived
                                    .getJSONArray("Data");
                            Integer[] ids = new Integer[dataRecived.length()];
                            for (int i = 0; i < dataRecived.length(); i++) {

                                JSONObject object = dataRecived.getJSONObject(i);
                                Integer definitionCode = object.getInt("Id");

                                ids[i] = definitionCode;


                            }
                            array = ids;
                        }
                    } else if ("300".equalsIgnoreCase(objectReceived
                            .getString("ResultCode"))) {
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Auth.goToLogin(mContext);
                            }
                        });

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }

}
