/*
 * Wraps a module id as the JSON body for getRoleStation.
 */
package com.quanetro.procedures.restservices;

public class PostModuleId {

    final int ModuleId;

    public PostModuleId( int ModuleId) {
        this.ModuleId = ModuleId;
    }
}
