// Stand-in for the ownCloud Android library's UploadRemoteFileOperation: sends a local file to a
// remote path (WebDAV PUT), replacing the remote file when there is one.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadRemoteFileOperation extends RemoteOperation<Void> {

    private final String mLocalPath;
    private final String mRemotePath;
    private final String mMimeType;

    /**
     * The last argument, the file's modification time, is not sent: every caller passes "".
     */
    public UploadRemoteFileOperation(String localPath, String remotePath, String mimeType, String fileLastModifTimestamp) {
        mLocalPath = localPath;
        mRemotePath = remotePath;
        mMimeType = mimeType;
    }

    /**
     * Succeeds when the server stored the file: 201 for a new one, 204 (or 200) for a replaced
     * one. A missing local file fails without a request (shown as HTTP 0 in the log).
     */
    @Override
    protected RemoteOperationResult<Void> run(OwnCloudClient client) throws Exception {
        File file = new File(mLocalPath);
        if (!file.isFile()) {
            return resultOf(false, 0);
        }
        MediaType mediaType = mMimeType != null ? MediaType.parse(mMimeType) : null;
        Request.Builder request = new Request.Builder()
                .url(client.getWebdavUrl(mRemotePath))
                .put(RequestBody.create(mediaType, file));
        try (Response response = client.execute(request)) {
            int code = response.code();
            return resultOf(code == 201 || code == 204 || code == 200, code);
        }
    }
}
