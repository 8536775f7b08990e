/*
 * Names the upload targets as case-sensitive strings, such as OwnCloud and Dropbox.
 */
package com.quanetro.procedures.constants;

public class UploadType {
    public static final String FTP = "FTP";
    public static final String AWS = "AWS";
    public static final String OWN_CLOUD = "OwnCloud";
    public static final String DROPBOX = "Dropbox";

}
