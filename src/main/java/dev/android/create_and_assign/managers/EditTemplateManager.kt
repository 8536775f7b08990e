/*
 * Uploads an edited job-card template file to an ownCloud server, creates a public share link for
 * it, then posts the template's metadata to the REST backend and reports the outcome through
 * Listener. postTemplate stores its arguments in fields that the later background steps read, so
 * an instance tracks one edit at a time. The upload runs as a chain of remote operations that
 * share one callback: existence check, folder creation if needed, upload, then share. A failed
 * folder creation, upload or share, or a missing client, ends in uploadTemplate(null), which
 * reports an error. A share link leads on to editedTemplate, whose JSON reply parseTemplate turns
 * into success or error while setting id and message.
 */
package dev.android.create_and_assign.managers

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper

import co.quanetro.apputils.Auth
import co.quanetro.apputils.Preferences

import com.quanetro.applogger.AppLogger
import com.quanetro.dbmodule.dbmodels.UploadOption
import com.quanetro.procedures.R
import com.quanetro.procedures.utilities.Methods
import com.quanetro.procedures.utilities.OwnCloudClientManager
import com.google.gson.JsonElement
import com.owncloud.android.lib.common.OwnCloudClient
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener
import com.owncloud.android.lib.common.operations.RemoteOperation
import com.owncloud.android.lib.common.operations.RemoteOperationResult
import com.owncloud.android.lib.resources.files.CreateRemoteFolderOperation
import com.owncloud.android.lib.resources.files.ExistenceCheckRemoteOperation
import com.owncloud.android.lib.resources.files.UploadRemoteFileOperation
import com.owncloud.android.lib.resources.shares.CreateRemoteShareOperation
import com.owncloud.android.lib.resources.shares.OCShare
import com.owncloud.android.lib.resources.shares.ShareParserResult
import com.owncloud.android.lib.resources.shares.ShareType

import dev.android.create_and_assign.models.PostEditJobCard
import dev.android.create_and_assign.restservices.RestClient

import java.io.File

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditTemplateManager {
    /**
     * Set from ResultString on each parse and cleared at the start of each parse; passed as the
     * error text when the result code is not 200.
     */
    var message: String? = null
    /**
     * Passed to every listener callback; it starts at 14 and is overwritten by each parsed numeric
     * ResultCode, so errors raised before any reply report 14.
     */
    private var id = 14
    private var mUploadOption: UploadOption? = null
    /**
     * Built for each upload by OwnCloudClientManager and reused by every operation in the chain.
     */
    internal var mClient: OwnCloudClient? = null
    private var listener: Listener? = null
    private var mContext: Context? = null
    /**
     * These fields carry postTemplate's arguments across the asynchronous upload to
     * uploadTemplate; calling postTemplate again before the first chain finishes overwrites them.
     */
    private var templateID: Int? = null
    private var name: String? = null
    private var fileName: String? = null
    private var description: String? = null
    private var versionName: String? = null

    /**
     * Requires uploads to be enabled in Preferences, an "OwnCloud" upload option and a non-null
     * file, and reports ErrorInResponse when any is missing. The catch also turns exceptions such
     * as a failed getPackageInfo into the same error. It returns before the upload finishes.
     */
    @Throws(JSONException::class)
    fun postTemplate(context: Context, listener: Listener, jobCard: File?, templateID: Int?, name: String?, desc: String?, fileName: String) {
        this.mContext = context
        this.listener = listener
        this.templateID = templateID
        this.name = name
        this.fileName = fileName
        this.description = desc
        try {
            if (Preferences.getHasUpload(mContext)) {
                mUploadOption = Methods.getUploadOption("OwnCloud")
                if (mUploadOption != null) {
                    if (jobCard != null) {
                        val pm = context.packageManager
                        var packageName = context.packageName
                        if (packageName == null) {
                            packageName = "com.quanetro.serialtool"
                        }
                        val pInfo = pm.getPackageInfo(packageName, 0)
                        // For example, versionName "2.3" with versionCode 41 gives "2.3.41".
                        this.versionName = pInfo.versionName + "." + pInfo.versionCode
                        ownCloudJcTemplateUpload(jobCard)
                    } else {
                        listener.onTemplateEditError(mContext?.getString(R.string.ErrorInResponse), id)
                    }
                } else {
                    listener.onTemplateEditError(mContext?.getString(R.string.ErrorInResponse), id)
                }
            } else {
                listener.onTemplateEditError(mContext?.getString(R.string.ErrorInResponse), id)
            }
        } catch (e: Exception) {
            listener.onTemplateEditError(mContext?.getString(R.string.ErrorInResponse), id)

        }
    }

    /**
     * Returns 1 only for a JSON object whose ResultCode is "200"; everything else returns 0. A
     * "300" also shows a dialog that sends the user to login. A non-numeric code throws in toInt
     * and is caught. For example, {"ResultString":"Saved","ResultCode":"200"} sets message to
     * "Saved" and id to 200, then returns 1.
     */
    private fun parseTemplate(response: String): Int {
        message = null
        try {
            // Arrays and plain values are not parsed and fall through to return 0.
            if (JSONTokener(response).nextValue() is JSONObject) {
                val jsonObj = JSONObject(response)
                if (!jsonObj.isNull("ResultString")) {
                    message = jsonObj.getString("ResultString")
                }
                if (!jsonObj.isNull("ResultCode")) {
                    // id is updated before the code is checked, so error callbacks also carry the
                    // server's code.
                    id = jsonObj.getString("ResultCode").toInt()
                    if ("200".equals(jsonObj.getString("ResultCode"), ignoreCase = true)) {
                        return 1
                    } else if ("300".equals(jsonObj.getString("ResultCode"), ignoreCase = true)) {
                        Auth.showMessageOK(mContext) { dialog: DialogInterface?, whichButton: Int -> Auth.goToLogin(mContext) }
                    } else {
                        return 0
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return 0
    }

    /**
     * Needs both the stored token and the stored user id; without them it shows the login dialog
     * and no listener callback fires.
     */
    @Throws(JSONException::class)
    private fun editedTemplate(template: PostEditJobCard) {
        val token: String? = Preferences.getToken_2(mContext)
        val userId: String? = Preferences.getUserId(mContext)
        if (token != null && userId != null) {
            val response: Call<JsonElement> = RestClient.getClient(mContext, Preferences.getToken_2(mContext), Preferences.getUserId(mContext)).editJobCardTemplate(template)
            response.enqueue(object : Callback<JsonElement?> {
                override fun onResponse(call: Call<JsonElement?>, response: Response<JsonElement?>) {
                    if (response.isSuccessful) {
                        // Turns the body into its JSON text so that parseTemplate can parse it
                        // again.
                        val responseData = "${response.body()}"
                        AppLogger.addLog(
                            "APISuccess ",
                            Preferences.getUserId(mContext),
                            co.quanetro.apputils.Methods.getAppVersion(mContext),
                            " endPoint: AddJobCradTemplate " + " response : " + responseData,
                            co.quanetro.apputils.Methods.getbasUrl()
                        )

                        if (responseData != null) {
                            if (parseTemplate(responseData) == 1) {
                                listener?.onTemplateEditSuccess(id)
                            } else {
                                listener?.onTemplateEditError(message, id)
                            }
                        } else {
                            listener?.onTemplateEditError(mContext!!.getString(R.string.ErrorInResponse), id)
                        }
                    }else{
                        AppLogger.addLog(
                            "APIFailure",
                            Preferences.getUserId(mContext),
                            co.quanetro.apputils.Methods.getAppVersion(mContext),
                            " endPoint: AddJobCradTemplate " + " response code : " + response.code() + " " + " , Request parameters: " + call.request(),
                            co.quanetro.apputils.Methods.getbasUrl()
                        )
                        // A non-2xx status is reported with a null message.
                        listener?.onTemplateEditError(null, id)
                    }
                }

                override fun onFailure(call: Call<JsonElement?>, t: Throwable) {
                    AppLogger.addLog(
                        "APIFailure",
                        Preferences.getUserId(mContext),
                        co.quanetro.apputils.Methods.getAppVersion(mContext),
                        " endPoint: AddJobCradTemplate " + " : " + t.localizedMessage + " " + " , Request parameters: " + call.request(),
                        co.quanetro.apputils.Methods.getbasUrl()
                    )
                    // Transport failures use the timeout string from this module's resources,
                    // while the other errors use ErrorInResponse.
                    listener?.onTemplateEditError(mContext?.getString(dev.android.create_and_assign.R.string.request_time_out), id)
                }
            })
        } else {
            Auth.showMessageOK(mContext) { dialog: DialogInterface?, whichButton: Int -> Auth.goToLogin(mContext) }
        }
    }

    /**
     * The target folder is "Multitool/Jobcard-template/" with the upload option's directory
     * appended when that directory is set and not the text "null". For example, directory "Site1"
     * gives "Multitool/Jobcard-template/Site1", and the file goes to that folder as
     * "<fileName>.json".
     */
    private fun ownCloudJcTemplateUpload(file: File) {
        var folder: String? = "Multitool/Jobcard-template/"
        var methodKey: String? = null
        if (mUploadOption != null) {
            methodKey = mUploadOption!!.directory
        }
        val templateFile = fileName

        mClient = OwnCloudClientManager.getOwnCloudClient(mContext, mUploadOption)
        if (mClient != null) {
            if (!(methodKey.isNullOrEmpty() || methodKey.equals("null", ignoreCase = true))) {
                folder = folder + methodKey
            }
            if (folder.equals("null", ignoreCase = true)) {
                folder = "JobCardTemplates"
            }
            // Chain: existence check -> (create folder) -> upload -> public share
            val connectivityAction = ExistenceCheckRemoteOperation(folder, false)
            // This one callback handles all four operation types: it branches on the class of the
            // finished operation and passes itself to the next operation, so every step of the
            // chain reports back here on the main looper.
            connectivityAction.execute(mClient, object : OnRemoteOperationListener {
                override fun onRemoteOperationFinish(remoteOperation: RemoteOperation<*>?, remoteOperationResult: RemoteOperationResult<*>) {
                    if (remoteOperation is ExistenceCheckRemoteOperation) {
                        if (remoteOperationResult.isSuccess) {
                            // The folder exists, so the file is uploaded directly as JSON.
                            val uploadOperation = UploadRemoteFileOperation(file.absolutePath, "$folder/$templateFile.json", "application/json", "")
                            uploadOperation.execute(mClient, this, Handler(Looper.getMainLooper()))
                        } else {
                            // A failed existence check leads to creating the folder together with
                            // any missing parents; the CreateRemoteFolderOperation branch then
                            // does the upload.
                            val createFolder = CreateRemoteFolderOperation(folder, true)
                            createFolder.execute(mClient, this, Handler(Looper.getMainLooper()))
                        }
                    } else if (remoteOperation is CreateRemoteFolderOperation) {
                        if (remoteOperationResult.isSuccess) {
                            val uploadOperation = UploadRemoteFileOperation(file.absolutePath, "$folder/$templateFile.json", "application/json", "")
                            uploadOperation.execute(mClient, this, Handler(Looper.getMainLooper()))
                        } else {
                            uploadTemplate(null)
                        }
                    } else if (remoteOperation is UploadRemoteFileOperation) {
                        if (remoteOperationResult.isSuccess) {
                            // Requests a public-link share for the uploaded file.
                            val share = CreateRemoteShareOperation(
                                folder + "/" + templateFile + ".json",
                                ShareType.PUBLIC_LINK, "", false, "", 1)
                            share.execute(mClient, this, Handler(Looper.getMainLooper()))
                        } else {
                            uploadTemplate(null)
                        }
                    } else if (remoteOperation is CreateRemoteShareOperation) {
                        if (remoteOperationResult.isSuccess) {
                            val result = remoteOperationResult.data as ShareParserResult
                            // Takes the first share returned and appends "/download" to its link.
                            val fileLink = (result.shares[0] as OCShare).shareLink
                            // The link serves only as a success signal, since PostEditJobCard is
                            // built from description, templateID and name.
                            uploadTemplate("$fileLink/download")
                        } else {
                            uploadTemplate(null)
                        }
                    }
                }
            }, Handler(Looper.getMainLooper()))
        } else {
            uploadTemplate(null)
        }
    }

    /**
     * A non-null result means the upload chain succeeded; the metadata is posted only when
     * description, templateID and name are all set.
     */
    internal fun uploadTemplate(result: String?) {
        if (result != null) {
            var header: PostEditJobCard? = null
            // Copying the fields into locals lets the null checks smart-cast them for the
            // PostEditJobCard constructor.
            val description = this.description
            val templateID = this.templateID
            val name = this.name
            if (description != null && templateID != null && name != null) {
                header = PostEditJobCard(description, templateID, name)
            }
            if (header != null) {
                try {
                    editedTemplate(header)
                } catch (e: Exception) {
                    listener?.onTemplateEditError(mContext!!.getString(R.string.ErrorInResponse), id)
                }
            }
        } else {
            listener?.onTemplateEditError(mContext!!.getString(R.string.ErrorInResponse), id)
        }
    }

    /**
     * Both callbacks carry id, which is the latest parsed ResultCode or its initial value.
     */
    interface Listener {
        fun onTemplateEditSuccess(id: Int)
        fun onTemplateEditError(error: String?, id: Int)
    }

}
