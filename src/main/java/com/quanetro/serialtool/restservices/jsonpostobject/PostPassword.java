/*
 * Request body that stores its constructor argument in a field named Name.
 */
package com.quanetro.serialtool.restservices.jsonpostobject;

public class PostPassword {

    private String Name;

    public PostPassword(String pass){
        Name = pass;
    }

}
