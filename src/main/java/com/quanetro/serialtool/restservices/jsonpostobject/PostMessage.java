/*
 * Request body that attaches a comment text and an integer owner code to a session id.
 */
package com.quanetro.serialtool.restservices.jsonpostobject;

public class PostMessage {

    final String SessionId, Comments;
    final int commentsOwner;

    public PostMessage(String sessionId, String message, int commentOwner){
        SessionId = sessionId;
        Comments = message;
        commentsOwner = commentOwner;
    }

}
