// Stand-in for the ownCloud Android library's RemoteOperationResult: whether a remote operation
// succeeded, and the data it brought back (the shares of a CreateRemoteShareOperation).
package com.owncloud.android.lib.common.operations;

public class RemoteOperationResult<T> {

    private final boolean mSuccess;
    private T mData;

    public RemoteOperationResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
    }
}
