/*
 * Request body pairing an app identifier with the app's current version string.
 */
package com.quanetro.serialtool.restservices.jsonpostobject;

public class PostVERSION {
    final String AppIdentifier, CurrentVersion;

    public PostVERSION(String appIdentifier, String currentVersion){
        AppIdentifier = appIdentifier;
        CurrentVersion = currentVersion;
    }

}
