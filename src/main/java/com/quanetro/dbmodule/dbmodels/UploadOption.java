/*
 * Sugar ORM table holding the settings for one upload target: type, credentials, server path and
 * bucket details. It can be passed around with Java serialization.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

import java.io.Serializable;

public class UploadOption extends SugarRecord implements Serializable {
    public String uploadType;
    public String accessToken;
    public String server;
    public String username;
    public String password;
    public String root;
    public String directory;
    public String poolId;
    public String region;
    public String bucketName;

    public UploadOption() {

    }

    /**
     * The last parameter, bbucketname, is stored in bucketName; the arguments must follow this
     * exact order, since most of them are Strings.
     */
    public UploadOption(String uploadType, String accessToken, String server, String username, String password, String root, String directory, String poolId,String region,String bbucketname) {
        this.uploadType = uploadType;
        this.accessToken = accessToken;
        this.server = server;
        this.username = username;
        this.password = password;
        this.root = root;
        this.directory = directory;
        this.poolId=poolId;
        this.region=region;
        this.bucketName=bbucketname;
    }
}
