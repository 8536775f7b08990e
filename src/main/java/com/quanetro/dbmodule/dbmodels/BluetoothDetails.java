/*
 * Sugar ORM table of Bluetooth device settings. hasEncryption and pin are wrapper types, so they
 * can be stored as null.
 */
package com.quanetro.dbmodule.dbmodels;

import com.orm.SugarRecord;

public class BluetoothDetails extends SugarRecord {
    public String name;
    public Boolean hasEncryption;
    public Integer pin;

    public BluetoothDetails() {
    }

    public BluetoothDetails(String name,Boolean hasEncryption,Integer pin) {
        this.name=name;
        this.hasEncryption=hasEncryption;
        this.pin=pin;
    }
}
