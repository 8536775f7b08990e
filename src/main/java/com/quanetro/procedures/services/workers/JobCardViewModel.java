/*
 * Static builders that pack what each upload worker needs into WorkManager Data. The image and
 * report uploads get the job card as JSON, the JSON upload gets the card's name, and every upload
 * gets the upload option. Workers read the values back under the Constants keys.
 */
package com.quanetro.procedures.services.workers;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;

import com.google.gson.Gson;
import com.quanetro.dbmodule.dbmodels.UploadOption;
import com.quanetro.procedures.models.JobCard;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Input data and constraints of the upload workers. The job card goes in as the same Gson JSON that
 * the job card file holds, and the upload option as JSON with the keys that
 * JobCardManager.parseUploadOption reads.
 */
public class JobCardViewModel {

    public static Data createInputDataImage(JobCard jobCard, UploadOption uploadOption) {
        // WorkManager caps the serialized size of Data, so a very large job card JSON makes build
        // throw.
        return new Data.Builder()
                .putString(Constants.KEY_JOB_CARD, new Gson().toJson(jobCard))
                .putString(Constants.KEY_UPLOAD_OPTION, uploadOptionToJson(uploadOption))
                .build();
    }

    public static Data createInputDataReport(JobCard jobCard, String reportFilePath, UploadOption uploadOption) {
        // The report path goes under KEY_JOB_CARD_FILE_NAME, so the worker reads the path from
        // that key.
        return new Data.Builder()
                .putString(Constants.KEY_JOB_CARD, new Gson().toJson(jobCard))
                .putString(Constants.KEY_JOB_CARD_FILE_NAME, reportFilePath)
                .putString(Constants.KEY_UPLOAD_OPTION, uploadOptionToJson(uploadOption))
                .build();
    }

    public static Data createInputDataJobCardJson(String jobCardName, UploadOption uploadOption) {
        return new Data.Builder()
                .putString(Constants.KEY_JOB_CARD_NAME, jobCardName)
                .putString(Constants.KEY_UPLOAD_OPTION, uploadOptionToJson(uploadOption))
                .build();
    }

    /**
     * The uploads need a network connection.
     */
    public static Constraints constraintsAll() {
        // Only a connected network is required: any network type counts, and no charging or
        // battery condition is set.
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    private static String uploadOptionToJson(UploadOption uploadOption) {
        // Field names map to keys one to one except poolId, which goes out as id, and region,
        // which goes out as Region. A null field is left out, since put with a null value removes
        // the key.
        JSONObject obj = new JSONObject();
        try {
            obj.put("uploadType", uploadOption.uploadType);
            obj.put("accessToken", uploadOption.accessToken);
            obj.put("server", uploadOption.server);
            obj.put("username", uploadOption.username);
            obj.put("password", uploadOption.password);
            obj.put("root", uploadOption.root);
            obj.put("directory", uploadOption.directory);
            obj.put("id", uploadOption.poolId);
            obj.put("Region", uploadOption.region);
            obj.put("bucketName", uploadOption.bucketName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
