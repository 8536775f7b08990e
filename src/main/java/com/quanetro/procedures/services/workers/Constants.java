/*
 * Holds the string keys that JobCardViewModel writes into worker input Data, so producers and
 * workers share one spelling. It also holds a blocking WorkManager lookup by tag.
 */
package com.quanetro.procedures.services.workers;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

/**
 * Input-data keys of the upload workers, and the check that a tagged work is already queued.
 */
public class Constants {

    public static final String KEY_JOB_CARD = "KEY_JOB_CARD";
    public static final String KEY_UPLOAD_OPTION = "KEY_UPLOAD_OPTION";
    public static final String KEY_JOB_CARD_FILE_NAME = "KEY_JOB_CARD_FILE_NAME";
    public static final String KEY_JOB_CARD_NAME = "KEY_JOB_CARD_NAME";

    /**
     * True when a work with this tag is enqueued or running. A failed lookup counts as not
     * scheduled.
     */
    public static boolean isWorkScheduled(Context context, String tag) {
        try {
            // get() waits for WorkManager's query to finish, so this call blocks the calling
            // thread.
            List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
            for (WorkInfo workInfo : workInfos) {
                WorkInfo.State state = workInfo.getState();
                // Blocked, succeeded, failed and cancelled works do not count, and one matching
                // work among several is enough to return true.
                if (state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
