/*
 * Request body holding only a session id, which is fixed once constructed.
 */
package com.quanetro.serialtool.restservices.jsonpostobject;

public class PostChargerInfo {

    final String SessionId;

    public PostChargerInfo(String sessionId){
        SessionId = sessionId;
    }


}
