// Stand-in for the ownCloud Android library's CreateRemoteFolderOperation: makes a remote folder
// (WebDAV MKCOL), and with createFullPath its missing parent folders first.
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class CreateRemoteFolderOperation extends RemoteOperation<Void> {

    private final String mRemotePath;
    private final boolean mCreateFullPath;

    public CreateRemoteFolderOperation(String remotePath, boolean createFullPath) {
        mRemotePath = remotePath;
        mCreateFullPath = createFullPath;
    }

    /**
     * Succeeds when the server made the folder (201); a folder that is already there (405)
     * fails. With createFullPath each parent, "/a", then "/a/b", is made first, and a parent that
     * already exists is passed over.
     */
    @Override
    protected RemoteOperationResult<Void> run(OwnCloudClient client) throws Exception {
        String path = cleanPath(mRemotePath);
        if (mCreateFullPath) {
            for (int i = path.indexOf('/', 1); i > 0; i = path.indexOf('/', i + 1)) {
                makeFolder(client, path.substring(0, i));
            }
        }
        int code = makeFolder(client, path);
        return resultOf(code == 201, code);
    }

    private int makeFolder(OwnCloudClient client, String path) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(client.getWebdavUrl(path))
                .method("MKCOL", null);
        try (Response response = client.execute(request)) {
            return response.code();
        }
    }
}
