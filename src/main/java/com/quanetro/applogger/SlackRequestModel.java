/*
 * Plain data holder that Gson serializes as the body of the SendSlackMessage request.
 */
package com.quanetro.applogger;

/**
 * Message posted to the Slack client when a log upload fails: its text and the sender name shown.
 */
public class SlackRequestModel {

    /**
     * Gson uses the field names "text" and "username" as the JSON keys, so renaming a field
     * changes what is sent.
     */
    private String text;
    private String username;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
