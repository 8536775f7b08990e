/*
 * Holds the message and status code of an error response; nothing here sets them, so a converter
 * must fill them, and a bare instance gives null and 0.
 */
package com.quanetro.serialtool.restservices.errorhandling;

public class APIError {

    private String message;

    private int statusCode;

    public APIError() {
    }

    public int status() {
        return statusCode;
    }

    public String message() {
        return message;
    }


}
