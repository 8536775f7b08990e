/*
 * Builds one shared ownCloud client with basic credentials on first use, and returns it until
 * setClientNull clears it. Both methods synchronize on the class, so concurrent first calls build
 * only one client.
 */
package com.quanetro.procedures.utilities;

import android.content.Context;
import android.net.Uri;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.OwnCloudClientFactory;
import com.owncloud.android.lib.common.OwnCloudCredentialsFactory;
import com.quanetro.dbmodule.dbmodels.UploadOption;

/**
 * Holds the one ownCloud client of the app, built from an upload option's server, user name and
 * password. It is kept until setClientNull drops it, so the next call builds a new one.
 */
public class OwnCloudClientManager {

    private static OwnCloudClient mClient;

    /**
     * Returns null when there is no upload option or it names no server.
     */
    public static synchronized OwnCloudClient getOwnCloudClient(Context context, UploadOption uploadOption) {
        // Once a client exists, the uploadOption passed in is not read, so a changed server or
        // password takes effect only after setClientNull.
        if (mClient == null) {
            if (uploadOption == null || uploadOption.server == null || uploadOption.server.isEmpty()) {
                return null;
            }
            // The application context is passed, so the shared client holds no reference to a
            // screen.
            OwnCloudClient client = OwnCloudClientFactory.createOwnCloudClient(Uri.parse(uploadOption.server), context.getApplicationContext(), true);
            client.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(uploadOption.username, uploadOption.password));
            mClient = client;
        }
        return mClient;
    }

    public static synchronized void setClientNull() {
        mClient = null;
    }
}
