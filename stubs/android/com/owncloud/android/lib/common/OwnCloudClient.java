// Stand-in for the ownCloud Android library's OwnCloudClient: holds the server address and the
// credentials, and sends the remote operations' HTTP requests through OkHttp.
package com.owncloud.android.lib.common;

import android.net.Uri;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OwnCloudClient {

    private final Uri mBaseUri;
    private final OkHttpClient mHttpClient;
    private OwnCloudCredentials mCredentials;

    OwnCloudClient(Uri baseUri, boolean followRedirects) {
        mBaseUri = baseUri;
        mHttpClient = new OkHttpClient.Builder()
                .followRedirects(followRedirects)
                .followSslRedirects(followRedirects)
                .build();
    }

    public Uri getBaseUri() {
        return mBaseUri;
    }

    public void setCredentials(OwnCloudCredentials credentials) {
        mCredentials = credentials;
    }

    /**
     * The WebDAV address of a remote path: server + "/remote.php/webdav" + the path, each path
     * segment encoded. Empty segments (from "//" or a trailing "/") are dropped.
     */
    public HttpUrl getWebdavUrl(String remotePath) {
        HttpUrl.Builder url = getUrl("remote.php/webdav").newBuilder();
        for (String segment : remotePath.split("/")) {
            if (!segment.isEmpty()) {
                url.addPathSegment(segment);
            }
        }
        return url.build();
    }

    /**
     * The address of a path under the server root, e.g. "ocs/v1.php/apps/files_sharing/api/v1/shares".
     */
    public HttpUrl getUrl(String path) {
        HttpUrl base = HttpUrl.parse(String.valueOf(mBaseUri));
        if (base == null) {
            throw new IllegalArgumentException("Not an http(s) server address: " + mBaseUri);
        }
        return base.newBuilder().addPathSegments(path).build();
    }

    /**
     * Sends the request with the Basic credentials, when set. The caller closes the response.
     */
    public Response execute(Request.Builder request) throws IOException {
        if (mCredentials != null) {
            request.header("Authorization", mCredentials.getAuthorization());
        }
        return mHttpClient.newCall(request.build()).execute();
    }
}
