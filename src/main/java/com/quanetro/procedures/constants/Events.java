/*
 * Event name string reported for an available module refresh error.
 */
package com.quanetro.procedures.constants;

public class Events {
    public static final String MODULE_REFRESH_ERROR = "AvailableModuleRefreshError";
}
