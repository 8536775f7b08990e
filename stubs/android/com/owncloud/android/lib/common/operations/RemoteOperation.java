// Stand-in for the ownCloud Android library's RemoteOperation: a request to the ownCloud server
// that runs on a background thread and reports its result to a listener through a Handler.
package com.owncloud.android.lib.common.operations;

import android.os.Handler;
import android.util.Log;

import com.owncloud.android.lib.common.OwnCloudClient;

public abstract class RemoteOperation<T> {

    private static final String TAG = "RemoteOperation";

    /**
     * Does the work over HTTP on the calling thread. A thrown exception counts as a failure.
     */
    protected abstract RemoteOperationResult<T> run(OwnCloudClient client) throws Exception;

    /**
     * Runs the operation on a new thread, then calls listener.onRemoteOperationFinish with the
     * result: on the handler's thread when a handler is given, else on that new thread.
     */
    public void execute(final OwnCloudClient client, final OnRemoteOperationListener listener, Handler listenerHandler) {
        final RemoteOperation<T> operation = this;
        // The thread is started but not returned, while the library's execute returns it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final RemoteOperationResult<T> result = runCatching(client);
                if (listener == null) {
                    return;
                }
                if (listenerHandler != null) {
                    listenerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRemoteOperationFinish(operation, result);
                        }
                    });
                } else {
                    listener.onRemoteOperationFinish(operation, result);
                }
            }
        }, getClass().getSimpleName()).start();
    }

    private RemoteOperationResult<T> runCatching(OwnCloudClient client) {
        try {
            return run(client);
        } catch (Exception e) {
            Log.w(TAG, getClass().getSimpleName() + " failed", e);
            // This failure keeps no exception, unlike the library's results built from the
            // exception thrown.
            return new RemoteOperationResult<>(false);
        }
    }

    /**
     * The result for an HTTP reply; a failure is logged with its status code.
     */
    protected RemoteOperationResult<T> resultOf(boolean success, int httpCode) {
        if (!success) {
            Log.w(TAG, getClass().getSimpleName() + " failed: HTTP " + httpCode);
        }
        return new RemoteOperationResult<>(success);
    }

    /**
     * The remote path as "/a/b/c": a leading "/" added when missing, and empty segments (from
     * "//" or a trailing "/") dropped. The root is "/".
     */
    protected static String cleanPath(String remotePath) {
        StringBuilder path = new StringBuilder();
        for (String segment : remotePath.split("/")) {
            if (!segment.isEmpty()) {
                path.append('/').append(segment);
            }
        }
        return path.length() > 0 ? path.toString() : "/";
    }
}
