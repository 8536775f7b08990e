/*
 * Request body holding only a username, passed through unchanged.
 */
package com.quanetro.serialtool.restservices.jsonpostobject;

public class PostUserName {

    final String Username;

    public PostUserName(String user){
        Username = user;
    }

}
