package com.quanetro.serialtool.models;

import java.io.Serializable;

/**
 * Store version of the app as the server approves it; passed whole to ForcedUpdateActivity.
 */
public class Version implements Serializable {

    private String version;
    private boolean forced;
    private String description;
    private String identifier;
    private String id;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setId(String id) {
        this.id = id;
    }
}
