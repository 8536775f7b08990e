// Stand-in for the ownCloud Android library's OnRemoteOperationListener: told when a remote
// operation started with RemoteOperation.execute(client, listener, handler) has finished.
package com.owncloud.android.lib.common.operations;

public interface OnRemoteOperationListener {

    void onRemoteOperationFinish(RemoteOperation<?> caller, RemoteOperationResult<?> result);
}
