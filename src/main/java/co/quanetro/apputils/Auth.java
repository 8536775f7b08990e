/*
 * Clears locally stored session data held in Sugar ORM tables and Preferences flags, either fully
 * on logout before opening the login screen, or partially after an update, and shows a
 * session-expired dialog. Most table deletions are paired with resetting the Preferences flag that
 * records whether that table holds data, so the table and its flag stay in step.
 */
package co.quanetro.apputils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.quanetro.dbmodule.dbmodels.BannerStatus;
import com.quanetro.dbmodule.dbmodels.BluetoothDetails;
import com.quanetro.dbmodule.dbmodels.Features;
import com.quanetro.dbmodule.dbmodels.JobCardOffline;
import com.quanetro.dbmodule.dbmodels.JobcardReferenceOffline;
import com.quanetro.dbmodule.dbmodels.JobcardTemplateOffline;
import com.quanetro.dbmodule.dbmodels.Permissions;
import com.quanetro.dbmodule.dbmodels.RoleStationOffline;
import com.quanetro.dbmodule.dbmodels.SimDetailsModel;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.orm.SugarRecord;

public class Auth {
    public static final String USER_EXPIRED = "300";

    /**
     * The context must be an Activity: the cast throws ClassCastException before any data is
     * cleared.
     */
    public static void goToLogin(Context mContext) {
        Activity mActivity = (Activity) mContext;
        SugarRecord.deleteAll(BannerStatus.class);
        SugarRecord.deleteAll(Features.class);
        Preferences.setFeatureDb(mContext, false);
        SugarRecord.deleteAll(UploadOption.class);
        Preferences.setHasUpload(mContext, false);
        SugarRecord.deleteAll(JobCardOffline.class);
        SugarRecord.deleteAll(JobcardReferenceOffline.class);
        SugarRecord.deleteAll(RoleStationOffline.class);
        SugarRecord.deleteAll(JobcardTemplateOffline.class);
        Preferences.setHasRoleStationDb(mContext, false);
        SugarRecord.deleteAll(Permissions.class);
        Preferences.setHasPermissionDb(mContext, false);
        Preferences.setIsOngoing(mContext, false);
        SugarRecord.deleteAll(BluetoothDetails.class);
        Preferences.setBlueDB(mContext, false);
        // User id, name, token and vendor name are set to null, which ends the stored session.
        Preferences.setUserId(mContext, null);
        Preferences.setUserName(mContext, null);
        Preferences.setToken(mContext, null);
        Preferences.setVenderName(mContext, null);
        SugarRecord.deleteAll(SimDetailsModel.class);
        try {
            // The login screen is loaded by class name, so if the class is missing, all data has
            // already been cleared, only a stack trace is printed and no screen opens.
            Intent intent = new Intent(mContext, Class.forName("com.quanetro.serialtool.activities.LoginActivity"));
            // Together the two flags drop the back stack so Back cannot return to a logged-out
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A lighter reset than goToLogin: it drops features, upload options, permissions and Bluetooth
     * details with their flags, but keeps the user session, banner status and SIM details.
     */
    public static void clearOnUpdate(Context mContext) {
        SugarRecord.deleteAll(Features.class);
        Preferences.setFeatureDb(mContext, false);
        SugarRecord.deleteAll(UploadOption.class);
        Preferences.setHasUpload(mContext, false);
        SugarRecord.deleteAll(Permissions.class);
        Preferences.setHasPermissionDb(mContext, false);
        // Only the role-station flag is reset here; the role-station, job-card and template tables
        // keep their rows.
        Preferences.setHasRoleStationDb(mContext, false);
        SugarRecord.deleteAll(BluetoothDetails.class);
        Preferences.setBlueDB(mContext, false);
    }

    /**
     * The dialog is not cancelable, so Back and outside taps do not close it; only the positive
     * button, handled by clickListener, does.
     */
    public static void showMessageOK(Context context, DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(context).setMessage(context.getString(R.string.app_util_session_expire_message)).setTitle(context.getString(R.string.app_util_session_expire_title)).setPositiveButton(R.string.go_to_phone_settings, clickListener).setCancelable(false).create().show();
    }
}
