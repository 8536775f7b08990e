/*
 * Sugar ORM record: each instance is a table row with a filename and a synched flag, saved and
 * loaded through SugarRecord's methods; the flag stays false until setSynched is called.
 */
package com.quanetro.serialtool.models;

import com.orm.SugarRecord;

public class LogEvents extends SugarRecord {
    private String filename;
    private boolean isSynched;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isSynched() {
        return isSynched;
    }

    public void setSynched(boolean synched) {
        isSynched = synched;
    }
}
