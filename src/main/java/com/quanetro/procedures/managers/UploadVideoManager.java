/*
 * Checks the upload settings for a job card row chosen by the caller, loads the card's stored
 * content through JobCardManager, then schedules one VideoUploadForegroundWorker with the parsed
 * card and the "OwnCloud" upload option. The caller's row, listener and context are kept in
 * fields, because the JobCardManager callbacks arrive later and need them. Each failure path
 * reports videoUploadError with that same row. No database flags are changed here.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import co.quanetro.apputils.Preferences;

import com.quanetro.applogger.AppLogger;
import com.quanetro.dbmodule.dbmodels.MyJobCards;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.models.JobCard;
import com.quanetro.procedures.models.RoleJobs;
import com.quanetro.procedures.services.workers.Constants;
import com.quanetro.procedures.services.workers.JobCardViewModel;
import com.quanetro.procedures.services.workers.VideoUploadForegroundWorker;
import com.quanetro.procedures.utilities.Methods;

/**
 * Receives the parsed card through the JobCardManager.Listener callbacks.
 */
public class UploadVideoManager implements JobCardManager.Listener {

    private Context mContext;
    private Listener listener;
    private UploadOption mUploadOption;
    private JobCard jobCard;
    /**
     * Kept so that every error callback can return the row the caller passed in.
     */
    private MyJobCards myJobCards;


    /**
     * The fields are assigned before the checks, since the callbacks rely on them. If uploads are
     * off or no "OwnCloud" option exists, the error is reported synchronously.
     */
    public void uploadVideoToServer(Context context, MyJobCards myJobCards, Listener listener) {
        mContext = context;
        this.listener = listener;
        this.myJobCards = myJobCards;
        if (Preferences.getHasUpload(mContext)) {
            mUploadOption = Methods.getUploadOption("OwnCloud");
            if (mUploadOption != null) {
                uploadVideo(myJobCards);
            } else {
                listener.videoUploadError(myJobCards);
            }
        } else {
            listener.videoUploadError(myJobCards);
        }
    }


    private void uploadVideo(MyJobCards videoReport) {
        try {
            // Reads the stored card by its file name. A read failure or any exception thrown by
            // getDebugJobCard is logged and reported for this row.
            String jobCard = Methods.readFromFile(mContext, videoReport.fileName);
            JobCardManager jobCardManager = new JobCardManager();
            jobCardManager.getDebugJobCard(mContext, this, jobCard,11);
        } catch (Exception e) {
            AppLogger.addLog("CaughtException", Preferences.getUserId(mContext), co.quanetro.apputils.Methods.getAppVersion(mContext), AppLogger.getExceptionDetails(e), "");
            listener.videoUploadError(videoReport);
            e.printStackTrace();
        }
    }


    @Override
    public void onJobCardSuccess(JobCard result, int status) {
        // The card needs at least one procedure before a worker is scheduled.
        if (result != null && result.getProcedures() != null && result.getProcedures().size() > 0) {
            jobCard = result;
            Log.e("ownCloud", "upload video called from start");
            // With KEEP and this check, only one video worker is ever queued. If one is already
            // pending, an error is reported for this call.
            if (!Constants.isWorkScheduled(mContext, "VideoUploadForegroundWorker")) {
                //create a work manager request
                WorkManager workManager = WorkManager.getInstance(mContext);
                OneTimeWorkRequest imageUploadVideoWorkRequest = new OneTimeWorkRequest.Builder(VideoUploadForegroundWorker.class)
                        .addTag("VideoUploadForegroundWorker")
                        .setInputData(JobCardViewModel.createInputDataImage(result, mUploadOption))
                        .setConstraints(JobCardViewModel.constraintsAll())
                        .build();

                workManager.enqueueUniqueWork("VideoUploadForegroundWorker",
                        ExistingWorkPolicy
                                .KEEP,
                        imageUploadVideoWorkRequest);
            } else {
                listener.videoUploadError(myJobCards);
            }
        } else {
            listener.videoUploadError(myJobCards);
        }
    }

    @Override
    public void onJobCardError(String result, int status) {
        // Any load failure from JobCardManager is reported with the stored row.
        listener.videoUploadError(myJobCards);
    }

    /**
     * List results are not used by this manager.
     */
    @Override
    public void onJobCardListSuccess(RoleJobs result, int status) {

    }


    /**
     * The error callback returns the row, so the caller can tell which card failed.
     */
    public interface Listener {
        void videoUploadComplete();
        void videoUploadError(MyJobCards videoReport);
    }
}
