// Stand-in for the ownCloud Android library's CreateRemoteShareOperation: shares a remote file
// through the OCS share API and returns the share the server made.
package com.owncloud.android.lib.resources.shares;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class CreateRemoteShareOperation extends RemoteOperation<ShareParserResult> {

    private final String mRemoteFilePath;
    private final ShareType mShareType;
    private final String mShareWith;
    private final boolean mPublicUpload;
    private final String mPassword;
    private final int mPermissions;

    /**
     * shareWith and password are sent only when not empty; the callers pass "" for both.
     */
    public CreateRemoteShareOperation(String remoteFilePath, ShareType shareType, String shareWith,
                                      boolean publicUpload, String password, int permissions) {
        mRemoteFilePath = remoteFilePath;
        mShareType = shareType;
        mShareWith = shareWith;
        mPublicUpload = publicUpload;
        mPassword = password;
        mPermissions = permissions;
    }

    /**
     * POSTs the share to <server>/ocs/v1.php/apps/files_sharing/api/v1/shares. Succeeds when the
     * reply is 200 with OCS status code 100 (or 200); its data is then a ShareParserResult with
     * the one share of the reply's <data>.
     */
    @Override
    protected RemoteOperationResult<ShareParserResult> run(OwnCloudClient client) throws Exception {
        FormBody.Builder form = new FormBody.Builder()
                .add("path", cleanPath(mRemoteFilePath))
                .add("shareType", Integer.toString(mShareType.getValue()));
        if (mShareWith != null && !mShareWith.isEmpty()) {
            form.add("shareWith", mShareWith);
        }
        form.add("publicUpload", Boolean.toString(mPublicUpload))
                .add("permissions", Integer.toString(mPermissions));
        if (mPassword != null && !mPassword.isEmpty()) {
            form.add("password", mPassword);
        }
        Request.Builder request = new Request.Builder()
                .url(client.getUrl("ocs/v1.php/apps/files_sharing/api/v1/shares"))
                .header("OCS-APIRequest", "true")
                .post(form.build());
        try (Response response = client.execute(request)) {
            int code = response.code();
            if (code != 200 || response.body() == null) {
                return resultOf(false, code);
            }
            Document reply;
            try (InputStream in = response.body().byteStream()) {
                reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            Element ocs = reply.getDocumentElement();
            String statusCode = text(ocs, "statuscode");
            Element data = (Element) ocs.getElementsByTagName("data").item(0);
            if (!("100".equals(statusCode) || "200".equals(statusCode)) || data == null) {
                return resultOf(false, code);
            }
            ArrayList<OCShare> shares = new ArrayList<>();
            shares.add(new OCShare(text(data, "url"), text(data, "name")));
            RemoteOperationResult<ShareParserResult> result = resultOf(true, code);
            result.setData(new ShareParserResult(shares));
            return result;
        }
    }

    /**
     * The trimmed text of the first element of that name under parent, or null.
     */
    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}
