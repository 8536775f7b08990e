// Stand-in for the ownCloud Android library's OCShare: one share as the server reported it.
package com.owncloud.android.lib.resources.shares;

public class OCShare {

    private final String mShareLink;
    private final String mName;

    public OCShare(String shareLink, String name) {
        mShareLink = shareLink;
        mName = name;
    }

    /**
     * The public link, <server>/index.php/s/<token>; "/download" after it gives the file.
     */
    public String getShareLink() {
        return mShareLink;
    }

    /**
     * The share's name, or null when the server gave none.
     */
    public String getName() {
        return mName;
    }
}
