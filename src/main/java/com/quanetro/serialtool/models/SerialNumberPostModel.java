/*
 * Request body for searchWithSerial in RestClient; Gson uses the field name, so the JSON key is
 * Serial.
 */
package com.quanetro.serialtool.models;

public class SerialNumberPostModel {

    private String Serial;

    public String getSerial() {
        return Serial;
    }

    public void setSerial(String serial) {
        Serial = serial;
    }
}
