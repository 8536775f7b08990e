/*
 * Sugar ORM table recording a file name and whether that file has been synced.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

public class LogEvents extends SugarRecord {
    public String filename;
    public boolean isSynched;

    public LogEvents() {
        super();
    }

    public LogEvents(String filename, boolean isSynched) {
        this.filename = filename;
        this.isSynched = isSynched;
    }
}
