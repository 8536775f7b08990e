/*
 * Status code and message of a server error response; with no setters, the fields stay 0 and null
 * unless a response converter fills them.
 */
package com.quanetro.procedures.restservices.errorhandling;

/**
 * Error class for managing error response from server
 */
public class APIError {
    private int statusCode;
    private String message;

    public int status() {
        return statusCode;
    }

    public String message() {
        return message;
    }
}
