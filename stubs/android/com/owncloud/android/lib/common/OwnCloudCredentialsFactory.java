// Stand-in for the ownCloud Android library's OwnCloudCredentialsFactory: builds the Basic
// credentials that OwnCloudClient.setCredentials takes.
package com.owncloud.android.lib.common;

public class OwnCloudCredentialsFactory {

    public static OwnCloudCredentials newBasicCredentials(String username, String password) {
        return new OwnCloudCredentials(username, password);
    }
}
