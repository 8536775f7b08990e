// Stand-in for the ownCloud Android library's ExistenceCheckRemoteOperation: asks the server
// whether a remote file or folder exists (WebDAV PROPFIND with Depth 0).
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import okhttp3.Request;
import okhttp3.Response;

public class ExistenceCheckRemoteOperation extends RemoteOperation<Void> {

    private final String mRemotePath;
    private final boolean mSuccessIfAbsent;

    /**
     * The result succeeds when the path exists (207), or, with successIfAbsent, when it does not
     * (404).
     */
    public ExistenceCheckRemoteOperation(String remotePath, boolean successIfAbsent) {
        mRemotePath = remotePath;
        mSuccessIfAbsent = successIfAbsent;
    }

    @Override
    protected RemoteOperationResult<Void> run(OwnCloudClient client) throws Exception {
        Request.Builder request = new Request.Builder()
                .url(client.getWebdavUrl(mRemotePath))
                .method("PROPFIND", null)
                .header("Depth", "0");
        try (Response response = client.execute(request)) {
            int code = response.code();
            return resultOf(mSuccessIfAbsent ? code == 404 : code == 207, code);
        }
    }
}
