// Stand-in for the ownCloud Android library's ShareParserResult: the shares read from an OCS
// share API reply, the data of a successful CreateRemoteShareOperation.
package com.owncloud.android.lib.resources.shares;

import java.util.ArrayList;

public class ShareParserResult {

    private final ArrayList<OCShare> mShares;

    public ShareParserResult(ArrayList<OCShare> shares) {
        mShares = shares;
    }

    public ArrayList<OCShare> getShares() {
        return mShares;
    }
}
