/*
 * Refreshes the local offline store of job cards: it fetches the role's job list, stores its
 * references and templates, then downloads each pending card's content one at a time.
 * getOfflineJobcards must run first, since it sets the context every callback uses, raises the
 * ongoing flag and clears isWorked on all stored references. References then pass through
 * AddtoOffline (merge with stored rows), FilterAndGetJObcards (drop syncing ids, batch save) and
 * getJobcardsForOffline, which starts a chain in which each download callback decrements a shared
 * index and requests the next card. The ongoing flag is lowered when that index reaches -1, or
 * earlier when a step has nothing to do.
 */
package com.quanetro.procedures.managers;

import android.content.Context;
import android.os.AsyncTask;

import co.quanetro.apputils.Network;
import co.quanetro.apputils.Preferences;

import com.quanetro.dbmodule.dbmodels.JobCardOffline;
import com.quanetro.dbmodule.dbmodels.JobcardReferenceOffline;
import com.quanetro.dbmodule.dbmodels.JobcardTemplateOffline;
import com.quanetro.dbmodule.dbmodels.SynchingIds;
import com.quanetro.procedures.models.JobCardReference;
import com.quanetro.procedures.models.JobCardTemplate;
import com.quanetro.procedures.models.RoleJobs;
import com.orm.SugarRecord;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as listener for both the role-job request and the per-card downloads, and keeps the run's
 * state in fields, so one instance handles one run at a time.
 */
public class OfflineJobcardManager implements JobcardDownloadMangerOffline.Listener, RoleJobManager.Listener {

    /**
     * Set in getOfflineJobcards before any request starts; every callback and every task's
     * onPostExecute reads it.
     */
    private Context mContext;
    /**
     * Index into jobcardRefListFromDb of the card being downloaded. -2 is the idle start value, on
     * which getJobcardFromServer does nothing; -1 marks the end of the list and lowers the ongoing
     * flag; 0 or more selects a card.
     */
    private int jobcardReferncepostion = -2;

    /**
     * Pending references for the current download pass, rebuilt by getJobcardsForOffline and read
     * by index from the callbacks, so replacing it mid-chain would change which card each index
     * refers to.
     */
    private List<JobcardReferenceOffline> jobcardRefListFromDb;

    /**
     * Entry point of a run; it returns right after queuing the role-job request, and everything
     * else happens in callbacks and background tasks.
     */
    public void getOfflineJobcards(Context context) {
        this.mContext = context;

        Preferences.setIsOngoing(mContext, true);

        List<JobcardReferenceOffline> _jobcardRefListFromDb = JobcardReferenceOffline.listAll(JobcardReferenceOffline.class);
        if (_jobcardRefListFromDb != null && _jobcardRefListFromDb.size() > 0) {
            for (int i = 0; i < _jobcardRefListFromDb.size(); i++) {
                JobcardReferenceOffline jobcardReferenceOffline = _jobcardRefListFromDb.get(i);
                // Clearing isWorked on every stored row means that, once AddtoOffline sets it back
                // to true, only references the server returned in this run pass the filter in
                // getJobcardsForOffline; older rows stay stored but are not downloaded.
                jobcardReferenceOffline.isWorked = false;
                jobcardReferenceOffline.save();
            }
        }
        // 105 is only an identifier passed back to the listener; neither onRoleJobSuccess nor
        // onRoleJobError checks it.
        new RoleJobManager().getRoleJobs(mContext, this, 105);
    }

    /**
     * Advances the chain on every call, whether or not a body arrived, so one empty card does not
     * stop the rest; unlike onJobCardError, the request code is not checked here.
     */
    @Override
    public void onJobCardSuccess(String jobcard, int requestCode) {

        if (jobcard != null) {
            Preferences.setIsGoingCounter(mContext, 0);
            // The bounds check keeps the idle value -2 and any out-of-range index from reaching
            // the list.
            if (jobcardReferncepostion >= 0 && jobcardReferncepostion < jobcardRefListFromDb.size()) {
                // The card body is stored under the reference's jcoId, which links it back to its
                // reference row.
                saveJobcard(jobcard, jobcardRefListFromDb.get(jobcardReferncepostion).jcoId);
            }
        }
        // With 3 pending references the index goes 2, 1, 0 and then -1, and the call below ends
        // the run at -1.
        jobcardReferncepostion--;
        getJobcardFromServer();
    }

    /**
     * Upserts by mId == jcoId: it scans every stored card, overwrites the body of the first match,
     * or inserts a new row when nothing matches or the table is empty; each path ends in a single
     * save.
     */
    private void saveJobcard(String jobcard, int jcoId) {
        List<JobCardOffline> jobCardOfflineList = JobCardOffline.listAll(JobCardOffline.class);

        if (jobCardOfflineList != null && jobCardOfflineList.size() > 0) {
            //update
            JobCardOffline jobCardOffline = null;
            for (int i = 0; i < jobCardOfflineList.size(); i++) {
                if (jobCardOfflineList.get(i).mId == jcoId) {
                    jobCardOffline = jobCardOfflineList.get(i);
                    break;
                }
            }

            if (jobCardOffline != null) {
                jobCardOffline.jobcard = jobcard;
                jobCardOffline.mId = jcoId;
                jobCardOffline.save();
            } else {
                jobCardOffline = new JobCardOffline();
                jobCardOffline.jobcard = jobcard;
                jobCardOffline.mId = jcoId;
                jobCardOffline.save();
            }
        } else {
            //add
            JobCardOffline jobCardOffline = new JobCardOffline();
            jobCardOffline.jobcard = jobcard;
            jobCardOffline.mId = jcoId;
            jobCardOffline.save();
        }
    }

    /**
     * Only request code 102, the one used for card downloads, advances the chain; any other code
     * is ignored and leaves the index unchanged. The error text is not used.
     */
    @Override
    public void onJobCardError(String error, int requestCode) {
        if (requestCode == 102) {
            Preferences.setIsGoingCounter(mContext, 0);
            jobcardReferncepostion--;
            getJobcardFromServer();
        }
    }

    /**
     * Reloads the references from the database after the batch save, so the download loop sees the
     * persisted rows that came back from the server and are not still syncing. It starts from the
     * last index and works backwards.
     */
    private void getJobcardsForOffline() {
        // Reads back the whole table: rows saved in this run carry isWorked true, while rows not
        // returned by the server were cleared at the start of the run.
        jobcardRefListFromDb = JobcardReferenceOffline.listAll(JobcardReferenceOffline.class);
        if (jobcardRefListFromDb != null) {
            List<SynchingIds> synchingIdList = SynchingIds.listAll(SynchingIds.class);
            List<JobcardReferenceOffline> pendingList = new ArrayList<>();
            for (JobcardReferenceOffline reference : jobcardRefListFromDb) {
                boolean synching = false;
                if (synchingIdList != null) {
                    // A reference is skipped if its jcoId equals the mId of any syncing entry.
                    for (SynchingIds synchingIds : synchingIdList) {
                        if (reference.jcoId.equals(synchingIds.mId)) {
                            synching = true;
                        }
                    }
                }
                if (reference.isWorked && !synching) {
                    pendingList.add(reference);
                }
            }
            jobcardRefListFromDb = pendingList;
        }
        // With no pending reference the index stays where it was and no download is requested.
        if (jobcardRefListFromDb != null && jobcardRefListFromDb.size() > 0) {
            // For example, 4 pending rows give index 3, so downloads run for indexes 3, 2, 1, 0.
            jobcardReferncepostion = jobcardRefListFromDb.size() - 1;
            getJobcardFromServer();
        }
    }

    /**
     * Requests the card at the current index. Both download callbacks call back into this method,
     * which makes the downloads run one after another rather than in parallel.
     */
    private void getJobcardFromServer() {
        if (jobcardRefListFromDb != null && jobcardRefListFromDb.size() > 0) {
            if (jobcardReferncepostion == -1) {
                Preferences.setIsOngoing(mContext, false);
            } else if (jobcardReferncepostion >= 0) {
                JobcardReferenceOffline jobcardReferenceOffline = jobcardRefListFromDb.get(jobcardReferncepostion);
                String jobcardUrl = jobcardReferenceOffline.url;
                // Falls back to templateUrl when url is null or empty; if both are missing, the
                // contains call in downloadJobcard throws and the card is reported as an error.
                if (jobcardUrl == null || jobcardUrl.equalsIgnoreCase("") || jobcardUrl.isEmpty()) {
                    jobcardUrl = jobcardReferenceOffline.templateUrl;
                }
                // 102 is the request code that onJobCardError checks before moving the chain on.
                downloadJobcard(jobcardUrl, 102);
            }
        }
    }

    /**
     * When there is no network, no callback fires. The chain then stops, and the ongoing flag stays
     * true. A malformed or missing URL is reported as an error for the current card.
     */
    private void downloadJobcard(String jobCardUrl, int requestCode) {

        if (Network.isNetworkEnabled(mContext) && Network.isNetworkAvailable(mContext)) {
            try {
                if (jobCardUrl.contains("ftp://")) {
                    URL url = new URL(jobCardUrl);
                    String jbFilePath = url.getPath().substring(1, url.getPath().length());
                    new JobcardDownloadMangerOffline().getJobCardFtp(mContext, this, jbFilePath, jobCardUrl, requestCode);
                } else {
                    new JobcardDownloadMangerOffline().getJobCard(mContext, this, jobCardUrl, requestCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onJobCardError(e.getMessage(), requestCode);
            }
        }
    }


    @Override
    public void onJobCardListSuccess(RoleJobs roleJobs, int requestCode) {

    }

    /**
     * References and templates are stored by two tasks on the thread pool that may run at the same
     * time. When references exist, the download chain lowers the ongoing flag, so the template
     * task gets endsRun false; with templates only, the template task ends the run.
     */
    @Override
    public void onRoleJobSuccess(RoleJobs roleJobs, int requestCode) {

        if (roleJobs != null) {
            if (roleJobs.getJobCardReferenceList() != null && roleJobs.getJobCardReferenceList().size() > 0) {
                Preferences.setIsGoingCounter(mContext, 0);
                new AddtoOffline().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, roleJobs.getJobCardReferenceList());
            }
            if (roleJobs.getJobCardTemplateList() != null && roleJobs.getJobCardTemplateList().size() > 0) {
                Preferences.setIsGoingCounter(mContext, 0);
                new AddtoOfflineTemplates(roleJobs.getJobCardReferenceList() == null || roleJobs.getJobCardReferenceList().size() == 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, roleJobs.getJobCardTemplateList());
            }
            // Neither references nor templates came back, so nothing is stored or downloaded and
            // the run ends here.
            if (roleJobs.getJobCardReferenceList() == null || roleJobs.getJobCardReferenceList().size() == 0) {
                if (roleJobs.getJobCardTemplateList() == null || roleJobs.getJobCardTemplateList().size() == 0) {
                    Preferences.setIsOngoing(mContext, false);
                }
            }
        } else {
            Preferences.setIsOngoing(mContext, false);
        }

    }

    /**
     * A failed role-job request ends the run with nothing stored or downloaded.
     */
    @Override
    public void onRoleJobError(String error, int requestCode) {
        Preferences.setIsOngoing(mContext, false);
    }

    /**
     * Turns each server reference into a stored-row object, reusing the stored row with the same
     * jcoId so that a later save updates it instead of adding a duplicate, and marks it isWorked.
     * Nothing is saved here; FilterAndGetJObcards saves the rows that survive its filter.
     */
    private class AddtoOffline extends AsyncTask<List<JobCardReference>, Void, List<JobcardReferenceOffline>> {

        @Override
        protected List<JobcardReferenceOffline> doInBackground(List<JobCardReference>... params) {

            List<JobCardReference> jobCardReferenceList = params[0];
            List<JobcardReferenceOffline> jobcardOfflineList = new ArrayList<>();

            if (jobCardReferenceList != null && jobCardReferenceList.size() > 0) {
                for (int i = 0; i < jobCardReferenceList.size(); i++) {
                    JobCardReference jobCardReference = jobCardReferenceList.get(i);
                    // Reads the whole table for each server reference; nothing is saved inside
                    // this loop, so every read returns the same rows.
                    List<JobcardReferenceOffline> jobcardOfflinedb = JobcardReferenceOffline.listAll(JobcardReferenceOffline.class);
                    if (jobcardOfflinedb != null && jobcardOfflinedb.size() > 0) {
                        JobcardReferenceOffline jobcardReferenceOffline = null;
                        for (int j = 0; j < jobcardOfflinedb.size(); j++) {
                            // There is no break, so when several stored rows share a jcoId the
                            // last one is reused.
                            if (jobcardOfflinedb.get(j).jcoId.equals(jobCardReference.getId())) {
                                jobcardReferenceOffline = jobcardOfflinedb.get(j);
                            }
                        }
                        if (jobcardReferenceOffline != null) {
                            jobcardReferenceOffline.dateTime = jobCardReference.getDateTime();
                            jobcardReferenceOffline.description = jobCardReference.getDescription();
                            jobcardReferenceOffline.jcoId = jobCardReference.getId();
                            jobcardReferenceOffline.image = jobCardReference.getImage();
                            jobcardReferenceOffline.moduleId = jobCardReference.getModuleId();
                            jobcardReferenceOffline.name = jobCardReference.getName();
                            jobcardReferenceOffline.referenceId = jobCardReference.getReferenceId();
                            jobcardReferenceOffline.roleId = jobCardReference.getRoleId();
                            jobcardReferenceOffline.stationId = jobCardReference.getStationId();
                            jobcardReferenceOffline.templateUrl = jobCardReference.getTemplateUrl();
                            jobcardReferenceOffline.url = jobCardReference.getUrl();
                            jobcardReferenceOffline.jobcardStatus = jobCardReference.getJobcardStatus();
                            // isWorked true marks the row as part of this run for the filter in
                            // getJobcardsForOffline.
                            jobcardReferenceOffline.isWorked = true;
                            jobcardOfflineList.add(jobcardReferenceOffline);
                        } else {
                            jobcardReferenceOffline = new JobcardReferenceOffline();
                            jobcardReferenceOffline.dateTime = jobCardReference.getDateTime();
                            jobcardReferenceOffline.description = jobCardReference.getDescription();
                            jobcardReferenceOffline.jcoId = jobCardReference.getId();
                            jobcardReferenceOffline.image = jobCardReference.getImage();
                            jobcardReferenceOffline.moduleId = jobCardReference.getModuleId();
                            jobcardReferenceOffline.name = jobCardReference.getName();
                            jobcardReferenceOffline.referenceId = jobCardReference.getReferenceId();
                            jobcardReferenceOffline.roleId = jobCardReference.getRoleId();
                            jobcardReferenceOffline.stationId = jobCardReference.getStationId();
                            jobcardReferenceOffline.templateUrl = jobCardReference.getTemplateUrl();
                            jobcardReferenceOffline.url = jobCardReference.getUrl();
                            jobcardReferenceOffline.isWorked = true;
                            jobcardReferenceOffline.jobcardStatus = jobCardReference.getJobcardStatus();
                            jobcardOfflineList.add(jobcardReferenceOffline);
                        }
                    } else {
                        JobcardReferenceOffline jobcardReferenceOffline = new JobcardReferenceOffline();
                        jobcardReferenceOffline.dateTime = jobCardReference.getDateTime();
                        jobcardReferenceOffline.description = jobCardReference.getDescription();
                        jobcardReferenceOffline.jcoId = jobCardReference.getId();
                        jobcardReferenceOffline.image = jobCardReference.getImage();
                        jobcardReferenceOffline.moduleId = jobCardReference.getModuleId();
                        jobcardReferenceOffline.name = jobCardReference.getName();
                        jobcardReferenceOffline.referenceId = jobCardReference.getReferenceId();
                        jobcardReferenceOffline.roleId = jobCardReference.getRoleId();
                        jobcardReferenceOffline.stationId = jobCardReference.getStationId();
                        jobcardReferenceOffline.templateUrl = jobCardReference.getTemplateUrl();
                        jobcardReferenceOffline.url = jobCardReference.getUrl();
                        jobcardReferenceOffline.isWorked = true;
                        jobcardReferenceOffline.jobcardStatus = jobCardReference.getJobcardStatus();
                        jobcardOfflineList.add(jobcardReferenceOffline);
                    }
                }
            }
            return jobcardOfflineList;
        }

        @Override
        protected void onPostExecute(List<JobcardReferenceOffline> jobcardOfflineList) {
            if (jobcardOfflineList != null && jobcardOfflineList.size() > 0) {
                // Filtering runs as a second task on the thread pool, and its result drives the
                // batch save and the download pass.
                new FilterAndGetJObcards().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jobcardOfflineList);
            } else {
                Preferences.setIsOngoing(mContext, false);
            }
        }
    }


    /**
     * Drops references whose jcoId appears in SynchingIds, so rows still syncing are neither saved
     * over nor downloaded in this run.
     */
    private class FilterAndGetJObcards extends AsyncTask<List<JobcardReferenceOffline>, Void, List<JobcardReferenceOffline>> {

        @Override
        protected List<JobcardReferenceOffline> doInBackground(List<JobcardReferenceOffline>... params) {
            List<SynchingIds> synchingIdList = SynchingIds.listAll(SynchingIds.class);
            // Work on a copy so removals don't shift the list being iterated
            List<JobcardReferenceOffline> jobcardReferenceOfflineList = new ArrayList<>(params[0]);
            if (synchingIdList != null && synchingIdList.size() > 0) {
                for (int i = 0; i < synchingIdList.size(); i++) {
                    SynchingIds synchingIds = synchingIdList.get(i);

                    // Walks the input list while removing from the copy; each input element that
                    // matches a syncing id is removed from the copy.
                    for (int j = 0; j < params[0].size(); j++) {
                        JobcardReferenceOffline jobcardReferenceOffline = params[0].get(j);
                        if (jobcardReferenceOffline.jcoId.equals(synchingIds.mId)) {
                            jobcardReferenceOfflineList.remove(jobcardReferenceOffline);
                        }
                    }
                }
            } else {
                // With no syncing ids, the input list is returned unchanged.
                return params[0];
            }

            return jobcardReferenceOfflineList;
        }

        @Override
        protected void onPostExecute(List<JobcardReferenceOffline> jobcardOfflineList) {
            if (jobcardOfflineList != null && jobcardOfflineList.size() > 0) {
                // The batch save must finish before getJobcardsForOffline reads the table back, or
                // the reload would miss this run's rows.
                SugarRecord.saveInTx(jobcardOfflineList);
                getJobcardsForOffline();
            } else {
                // Every reference was syncing, so nothing is downloaded and the run ends.
                Preferences.setIsOngoing(mContext, false);
            }
        }
    }

    /**
     * Upserts templates by mId in one transaction. It does not affect the download chain, and it
     * clears the ongoing flag only when there are no references to download.
     */
    private class AddtoOfflineTemplates extends AsyncTask<List<JobCardTemplate>, Void, Void> {

        /**
         * True when the role-job result had no references, making this task the last step of the
         * run.
         */
        private final boolean endsRun;

        AddtoOfflineTemplates(boolean endsRun) {
            this.endsRun = endsRun;
        }

        @Override
        protected Void doInBackground(List<JobCardTemplate>... params) {

            List<JobCardTemplate> jobcardTemplateList = params[0];
            List<JobcardTemplateOffline> jobcardTemplateOfflineList = new ArrayList<>();

            if (jobcardTemplateList != null && jobcardTemplateList.size() > 0) {
                for (int i = 0; i < jobcardTemplateList.size(); i++) {
                    JobCardTemplate jobcardTemplate = jobcardTemplateList.get(i);
                    // The table is read once per template, as with references, and with no break
                    // below the last row with a matching mId wins.
                    List<JobcardTemplateOffline> jobcardOfflinedb = JobcardTemplateOffline.listAll(JobcardTemplateOffline.class);
                    if (jobcardOfflinedb != null && jobcardOfflinedb.size() > 0) {
                        JobcardTemplateOffline jobcardTemplateOffline = null;
                        for (int j = 0; j < jobcardOfflinedb.size(); j++) {
                            if (jobcardOfflinedb.get(j).getmId() == jobcardTemplate.getId()) {
                                jobcardTemplateOffline = jobcardOfflinedb.get(j);
                            }
                        }
                        if (jobcardTemplateOffline != null) {
                            jobcardTemplateOffline.setmId(jobcardTemplate.getId());
                            jobcardTemplateOffline.setDescription(jobcardTemplate.getDescription());
                            jobcardTemplateOffline.setImage(jobcardTemplate.getImage());
                            jobcardTemplateOffline.setModuleId(jobcardTemplate.getModuleId());
                            jobcardTemplateOffline.setName(jobcardTemplate.getName());
                            jobcardTemplateOffline.setStationId(jobcardTemplate.getStationId());
                            jobcardTemplateOffline.setUrl(jobcardTemplate.getUrl());
                            jobcardTemplateOfflineList.add(jobcardTemplateOffline);
                        } else {
                            jobcardTemplateOffline = new JobcardTemplateOffline();
                            jobcardTemplateOffline.setmId(jobcardTemplate.getId());
                            jobcardTemplateOffline.setDescription(jobcardTemplate.getDescription());
                            jobcardTemplateOffline.setImage(jobcardTemplate.getImage());
                            jobcardTemplateOffline.setModuleId(jobcardTemplate.getModuleId());
                            jobcardTemplateOffline.setName(jobcardTemplate.getName());
                            jobcardTemplateOffline.setStationId(jobcardTemplate.getStationId());
                            jobcardTemplateOffline.setUrl(jobcardTemplate.getUrl());
                            jobcardTemplateOfflineList.add(jobcardTemplateOffline);
                        }
                    } else {
                        JobcardTemplateOffline jobcardTemplateOffline = new JobcardTemplateOffline();
                        jobcardTemplateOffline.setmId(jobcardTemplate.getId());
                        jobcardTemplateOffline.setDescription(jobcardTemplate.getDescription());
                        jobcardTemplateOffline.setImage(jobcardTemplate.getImage());
                        jobcardTemplateOffline.setModuleId(jobcardTemplate.getModuleId());
                        jobcardTemplateOffline.setName(jobcardTemplate.getName());
                        jobcardTemplateOffline.setStationId(jobcardTemplate.getStationId());
                        jobcardTemplateOffline.setUrl(jobcardTemplate.getUrl());
                        jobcardTemplateOfflineList.add(jobcardTemplateOffline);
                    }
                }
            }
            // Templates are saved in one transaction inside doInBackground, off the main thread,
            // while references are saved in onPostExecute.
            if (jobcardTemplateOfflineList.size() > 0) {
                SugarRecord.saveInTx(jobcardTemplateOfflineList);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (endsRun) {
                Preferences.setIsOngoing(mContext, false);
            }
        }
    }

}
