/*
 * Uploads a job card template JSON file to an ownCloud server, publishes it through a public link,
 * then posts the template details and that link to the REST API, reporting the outcome to a
 * Listener. The public postTemplate stores the caller's context, listener and template fields,
 * checks the upload setting and upload option, builds a version string, and starts
 * ownCloudJcTemplateUpload. That method chains remote operations through one callback and ends in
 * uploadTemplate, which either reports an error or calls the private postTemplate. parseTemplate
 * writes the server's code and text into the shared fields id and message, which the listener then
 * receives. Each public call overwrites these instance fields, so overlapping calls on one
 * instance share them.
 */
package dev.android.create_and_assign.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import co.quanetro.apputils.Auth;
import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.R;
import com.quanetro.procedures.utilities.Methods;
import com.quanetro.procedures.utilities.OwnCloudClientManager;
import com.google.gson.JsonElement;
import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.CreateRemoteFolderOperation;
import com.owncloud.android.lib.resources.files.ExistenceCheckRemoteOperation;
import com.owncloud.android.lib.resources.files.UploadRemoteFileOperation;
import com.owncloud.android.lib.resources.shares.CreateRemoteShareOperation;
import com.owncloud.android.lib.resources.shares.ShareParserResult;
import com.owncloud.android.lib.resources.shares.ShareType;

import dev.android.create_and_assign.restservices.RestClient;
import dev.android.create_and_assign.restservices.jsonpostobjects.Template;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddTemplateManager {
    /**
     * Passed to every listener callback; parseTemplate replaces it with the server's ResultCode,
     * so after a parsed response the listener gets that code (200 on success) instead of this
     * starting value.
     */
    private int id = 14;
    private Listener listener;
    private Context mContext;
    private Integer moduleId, stationId;
    private String name, description;
    private String versionName;
    /**
     * Stays null until a share is created; failure paths pass it to uploadTemplate, which ignores
     * it when the URL is null.
     */
    private String fileNameCloud = null;
    private UploadOption mUploadOption;
    private OwnCloudClient mClient = null;
    /**
     * Set from ResultString by parseTemplate and handed to onTemplateError when the code is not
     * 200; reset to null at the start of each parse.
     */
    String message = null;


    public interface Listener {
        void onTemplateSuccess(int id);

        void onTemplateError(String message, int id);
    }

    /**
     * Entry point. Every failure is reported through listener.onTemplateError rather than thrown,
     * because the catch takes any Exception. The result may arrive later on the main thread, after
     * the ownCloud and REST calls finish.
     */
    public void postTemplate(Context context, Listener listener, File mFile, Integer moduleId, Integer stationId,
                             String name, String description) throws JSONException {

        this.mContext = context;
        this.listener = listener;
        this.moduleId = moduleId;
        this.stationId = stationId;
        this.name = name;
        this.description = description;
        try {
            if (Preferences.getHasUpload(context)) {
                mUploadOption = Methods.getUploadOption("OwnCloud");
                if (mUploadOption != null) {
                    if (mFile != null) {
                        PackageManager manager = context.getPackageManager();
                        String packageName = context.getPackageName();
                        // Falls back to a fixed package name so getPackageInfo still has a name to
                        // look up.
                        if (packageName == null) {
                            packageName = "com.quanetro.serialtool";
                        }
                        PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);
                        // Version string joins name and code, e.g. versionName "2.1" and
                        // versionCode 35 give "2.1.35"; it becomes part of the uploaded file name.
                        versionName = packageInfo.versionName;
                        versionName += "." + packageInfo.versionCode;

                        ownCloudJcTemplateUpload(mFile);
                    } else {
                        listener.onTemplateError(mContext.getString(R.string.ErrorInResponse), id);
                    }
                } else {
                    listener.onTemplateError(mContext.getString(R.string.ErrorInResponse), id);
                }
            } else {
                listener.onTemplateError(mContext.getString(R.string.ErrorInResponse), id);
            }
        } catch (Exception e) {
            // Also catches NameNotFoundException from getPackageInfo and any exception thrown
            // synchronously while starting the upload.
            listener.onTemplateError(mContext.getString(R.string.ErrorInResponse), id);
        }
    }

    /**
     * Sends the template to the REST API. It needs a saved token and user ID; without them a
     * dialog leads to the login screen and the listener is never called.
     */
    private void postTemplate(Template template) throws JSONException {
        if (Preferences.getToken_2(mContext) != null && Preferences.getUserId(mContext) != null) {
            RestClient.getClient(
                    mContext,
                    Preferences.getToken_2(mContext),
                    Preferences.getUserId(mContext))
                    .postTemplate(template).enqueue(new Callback<JsonElement>() {
                @Override
                public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                    if (response.isSuccessful()) {
                        // The JsonElement is turned back into JSON text so parseTemplate can read
                        // it with org.json.
                        String jsonString = response.body().toString();

                        AppLogger.addLog("APISuccess ", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext),
                                " endPoint: AddJobCradTemplate  response : " + jsonString, co.quanetro.apputils.Methods.getbasUrl());

                        if (jsonString != null) {
                            // parseTemplate also updates id and message, so both callbacks below
                            // carry the server's values.
                            if (parseTemplate(jsonString) == 1) {
                                listener.onTemplateSuccess(id);
                            } else {
                                listener.onTemplateError(message, id);
                            }
                        } else {
                            listener.onTemplateError(mContext.getString(R.string.ErrorInResponse), id);
                        }
                    } else {
                        AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext),
                                " endPoint: AddJobCradTemplate  response code : " + response.code() +
                                        "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());
                        // A non-2xx HTTP status gives a null message; the status code only goes to
                        // the log.
                        listener.onTemplateError(null, id);
                    }
                }

                @Override
                public void onFailure(Call<JsonElement> call, Throwable t) {

                    AppLogger.addLog("APIFailure", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext),
                            " endPoint: AddJobCradTemplate  : " + t.getLocalizedMessage() +
                                    "  , Request parameters: " + call.request().toString(), co.quanetro.apputils.Methods.getbasUrl());
                    // Any transport failure is reported with the timeout text, whatever the
                    // Throwable was.
                    String request_time_out = mContext.getString(dev.android.create_and_assign.R.string.request_time_out);
                    listener.onTemplateError(request_time_out, id);
                }
            });
        } else {
            Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Auth.goToLogin(mContext);
                }
            });
        }
    }

    /**
     * Returns 1 only when ResultCode is "200". For example
     * {"ResultCode":"200","ResultString":"OK"} gives 1, id 200 and message "OK". A code of "300"
     * shows the login dialog and returns 0. A non-numeric code makes parseInt throw before the
     * comparisons; the exception is caught and 0 is returned.
     */
    private Integer parseTemplate(String jsonString) {
        Integer valid = 0;
        message = null;
        try {
            // nextValue tells an object apart from an array or a primitive; only an object is
            // parsed, so any other JSON value gives 0.
            Object json = new JSONTokener(jsonString).nextValue();
            if (json instanceof JSONObject) {
                JSONObject obj = new JSONObject(jsonString);
                if (!obj.isNull("ResultString"))
                    message = obj.getString("ResultString");
                if (!obj.isNull("ResultCode")) {
                    // id is overwritten before the code is checked, so error callbacks also carry
                    // the server's code.
                    id = Integer.parseInt(obj.getString("ResultCode"));
                    if ("200".equalsIgnoreCase(obj.getString("ResultCode"))) {
                        valid = 1;
                    } else if ("300".equalsIgnoreCase(obj.getString("ResultCode"))) {
                        Auth.showMessageOK(mContext, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Auth.goToLogin(mContext);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return valid;
    }

    /**
     * Uploads the file as "<timestamp>_Android_V_<versionName>.json" and creates a public share
     * for it. Every failure ends in uploadTemplate(null, …), which reports an error.
     */
    private void ownCloudJcTemplateUpload(File file) {
        String DIR = mUploadOption.directory;
        String fileName = Methods.fromMilliTo((System.currentTimeMillis())) + "_Android_V_" + versionName;
        mClient = OwnCloudClientManager.getOwnCloudClient(mContext, mUploadOption);
        if (mClient != null) {
            String module = "Multitool/Jobcard-template/";
            // A directory stored as the text "null" is treated like no directory. For example, a
            // directory of "Plant1" gives "Multitool/Jobcard-template/Plant1".
            if (DIR != null && !DIR.isEmpty() && !DIR.equalsIgnoreCase("null")) {
                module = "Multitool/Jobcard-template/" + DIR;
            }
            if(module.equalsIgnoreCase("null")){
                module ="JobCardTemplates";
            }
            // Final copy so the anonymous listener can capture the folder path.
            final String uploadDirectory = module;

            // Chain: check folder -> create folder if missing -> upload file -> create public share link
            new ExistenceCheckRemoteOperation(module, false).execute(mClient, new OnRemoteOperationListener() {
                @Override
                public void onRemoteOperationFinish(RemoteOperation paramRemoteOperation, RemoteOperationResult paramRemoteOperationResult) {
                    if (paramRemoteOperation instanceof ExistenceCheckRemoteOperation) {
                        if (paramRemoteOperationResult.isSuccess()) {
                            new UploadRemoteFileOperation(file.getAbsolutePath(), uploadDirectory + "/" + fileName + ".json", "application/json", "").execute(mClient, this, new Handler(Looper.getMainLooper()));
                        } else {
                            new CreateRemoteFolderOperation(uploadDirectory, true).execute(mClient, this, new Handler(Looper.getMainLooper()));
                        }
                    } else if (paramRemoteOperation instanceof CreateRemoteFolderOperation) {
                        if (paramRemoteOperationResult.isSuccess()) {
                            new UploadRemoteFileOperation(file.getAbsolutePath(), uploadDirectory + "/" + fileName + ".json", "application/json", "").execute(mClient, this, new Handler(Looper.getMainLooper()));
                        } else {
                            uploadTemplate(null, fileNameCloud);
                        }
                    } else if (paramRemoteOperation instanceof UploadRemoteFileOperation) {
                        if (paramRemoteOperationResult.isSuccess()) {
                            // Shares the uploaded file as a public link. On success, the first
                            // share in the result supplies the link.
                            new CreateRemoteShareOperation(uploadDirectory + "/" + fileName + ".json", ShareType.PUBLIC_LINK, "", false, "", 1).execute(mClient, this, new Handler(Looper.getMainLooper()));
                        } else {
                            uploadTemplate(null, fileNameCloud);
                        }
                    } else if (paramRemoteOperation instanceof CreateRemoteShareOperation) {
                        if (paramRemoteOperationResult.isSuccess()) {
                            ShareParserResult result = (ShareParserResult) paramRemoteOperationResult.getData();
                            fileNameCloud = result.getShares().get(0).getName();
                            // The download URL is the share link plus "/download". The local
                            // fileName, not the share name stored in fileNameCloud, goes to the
                            // template.
                            uploadTemplate(result.getShares().get(0).getShareLink() + "/download", fileName);
                        } else {
                            uploadTemplate(null, fileNameCloud);
                        }
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        } else {
            // No ownCloud client could be built, so the flow ends with an error.
            uploadTemplate(null, fileNameCloud);
        }
    }

    /**
     * A null downloadUrl marks failure at any earlier step. Otherwise a Template is built from the
     * stored fields, the URL and result, and posted.
     */
    private void uploadTemplate(String downloadUrl, String result) {
            if (downloadUrl != null) {
                Template template = new Template(moduleId, stationId, name, description, downloadUrl, result);
                try {
                    postTemplate(template);
                } catch (Exception e) {
                    listener.onTemplateError(mContext.getString(R.string.ErrorInResponse), id);
                }
        }else{
                listener.onTemplateError(mContext.getString(R.string.ErrorInResponse), id);
            }
    }

    /**
     * Alternative upload over FTP using Apache Commons Net. Its fields are read from mUploadOption
     * when an instance is constructed, so mUploadOption must already be set. Its file name also
     * appends the buildNo string.
     */
    private class FTPUploadAsyncFile extends AsyncTask<File, Void, String> {

        String SERVER = mUploadOption.server;
        String USERNAME = mUploadOption.username;
        String PASSWORD = mUploadOption.password;
        String DIR = mUploadOption.directory;
        String fileName = Methods.fromMilliTo(System.currentTimeMillis()) + "_Android_V_" + versionName + mContext.getString(dev.android.create_and_assign.R.string.buildNo);
        String module = "JobCardTemplates";

        @Override
        protected String doInBackground(File... file) {
            String url = null;
            try {
                String server = SERVER;
                FTPClient ftpClient = new FTPClient();
                ftpClient.connect(server);
                ftpClient.login(USERNAME, PASSWORD);
                module = "JobCardTemplates";


                // The reply code checked here is the one from the login command.
                int replyCode = ftpClient.getReplyCode();
                if (FTPReply.isPositiveCompletion(replyCode)) {
                    if (Methods.makeDirectories(ftpClient, module)) {
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                        FileInputStream in = new FileInputStream(file[0]);
                        // Passive mode is set before storeFile, so the data connection is opened
                        // by the client.
                        ftpClient.enterLocalPassiveMode();
                        Boolean result = ftpClient.storeFile(fileName + ".json", in);
                        in.close();
                        ftpClient.logout();
                        ftpClient.disconnect();
                        if (result)
                            return "ftp://" + SERVER + "/" + module + "/" + fileName + ".json";
                    } else {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return url;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                Template template = new Template(moduleId, stationId, name, description, result, fileNameCloud);
                try {
                    postTemplate(template);
                } catch (Exception e) {
                    listener.onTemplateError(mContext.getString(R.string.ErrorInResponse), id);
                }
            } else {
                listener.onTemplateError(mContext.getString(R.string.ErrorInResponse), id);
            }
        }
    }
}
