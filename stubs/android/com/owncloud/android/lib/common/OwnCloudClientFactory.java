// Stand-in for the ownCloud Android library's OwnCloudClientFactory: makes an OwnCloudClient for
// a server address; the caller then sets its credentials.
package com.owncloud.android.lib.common;

import android.content.Context;
import android.net.Uri;

public class OwnCloudClientFactory {

    /**
     * serverUri is the server root, e.g. http://host:port/owncloud, under which remote.php/webdav
     * and ocs/ lie. The context is not needed here.
     */
    public static OwnCloudClient createOwnCloudClient(Uri serverUri, Context context, boolean followRedirects) {
        return new OwnCloudClient(serverUri, followRedirects);
    }
}
