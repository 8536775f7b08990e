/*
 * Request body for searchWithSimDetails; the field names become the JSON keys ICCID and IP, and a
 * field left null is omitted, since default Gson skips nulls.
 */
package com.quanetro.serialtool.models;

public class SimPostModel {

    private String ICCID;
    private String IP;

    public String getICCID() {
        return ICCID;
    }

    public void setICCID(String ICCID) {
        this.ICCID = ICCID;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }

}
