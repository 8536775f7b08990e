// Stand-in for the ownCloud Android library's OwnCloudCredentials: the user name and password
// that every request of an OwnCloudClient sends as HTTP Basic authentication.
package com.owncloud.android.lib.common;

import okhttp3.Credentials;

public class OwnCloudCredentials {

    private final String mUsername;
    private final String mPassword;

    OwnCloudCredentials(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    /**
     * The value of the Authorization header, "Basic " and base64 of "user:password".
     */
    String getAuthorization() {
        return Credentials.basic(mUsername != null ? mUsername : "", mPassword != null ? mPassword : "");
    }
}
