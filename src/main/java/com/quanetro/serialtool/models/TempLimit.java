package com.quanetro.serialtool.models;

/**
 * One row of the charger's temperature-limit table: from this temperature (degrees C) on, the
 * charging current is held to this current (A). Both are kept as typed, so either may be empty.
 */
public class TempLimit {
    private String temp;
    private String current;

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }
}
