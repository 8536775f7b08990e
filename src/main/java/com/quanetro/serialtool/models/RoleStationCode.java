/*
 * Pairs a public int id with a code string; both are set in the constructor and stay writable
 * through the public fields.
 */
package com.quanetro.serialtool.models;

public class RoleStationCode {

    public int mId;
    public String code;

    public RoleStationCode(int mId, String code) {
        this.mId = mId;
        this.code = code;
    }
}
