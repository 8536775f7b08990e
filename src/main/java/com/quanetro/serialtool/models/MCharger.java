package com.quanetro.serialtool.models;

/**
 * What the MC charger settings screen reads from the charger: serial number (sgn), the gss fields
 * and the charger type from the EEPROM configuration.
 */
public class MCharger {
    private String serialNumber;
    private int carStatus;
    private String maxCurrentRating;
    private int userCurrent;
    private String power;
    private String startTime;
    private String endTime;
    private int scheduleStatus;
    private String type;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCarStatus(int carStatus) {
        this.carStatus = carStatus;
    }

    public void setMaxCurrentRating(String maxCurrentRating) {
        this.maxCurrentRating = maxCurrentRating;
    }

    public void setUserCurrent(int userCurrent) {
        this.userCurrent = userCurrent;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setScheduleStatus(int scheduleStatus) {
        this.scheduleStatus = scheduleStatus;
    }

    public void setType(String type) {
        this.type = type;
    }
}
