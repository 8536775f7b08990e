// Stand-in for the ownCloud Android library's ShareType: the kind of share to make, with the
// number the OCS share API uses for it.
package com.owncloud.android.lib.resources.shares;

public enum ShareType {
    PUBLIC_LINK(3);

    private final int mValue;

    ShareType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
