/*
 * Request body holding only a device serial number, fixed at construction.
 */
package com.quanetro.serialtool.restservices.jsonpostobject;

public class PostDeviceInfo {

    final String SerialNumber;

    public PostDeviceInfo(String serial){
        SerialNumber = serial;
    }

}
