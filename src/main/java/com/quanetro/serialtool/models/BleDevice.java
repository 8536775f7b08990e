package com.quanetro.serialtool.models;

/**
 * A Bluetooth LE device seen by a scan: its advertised name and its address.
 */
public class BleDevice {
    private String name;
    private String address;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
