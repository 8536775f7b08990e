/*
 * Holds one charger state reading as text: status, malfunction, temperature, charging-current PWM,
 * three phase currents, consumed energy, RFID and an enabled flag. Every value, numeric or
 * flag-like, is stored exactly as the setter received it, with no parsing, validation or unit
 * conversion. Callers must convert values themselves and handle null, because each field starts
 * null until set.
 */
package com.quanetro.serialtool.models;

public class ChargerStateModel {
    private String chargerStatus;
    private String malfunction;
    private String temperature;
    private String chargingCurrentPWM;
    /**
     * The three phase-current fields and their accessors all use the spelling pahase, so any
     * mapping by field or method name sees those exact names.
     */
    private String pahase1Current;
    private String pahase2Current;
    private String pahase3Current;
    private String energyConsumed;
    private String rfid;
    /**
     * Like the other fields, this is a String rather than a boolean, and the class gives no
     * meaning to its text, so callers decide how to read it.
     */
    private String chargingEnabled;

    public String getChargerStatus() {
        return chargerStatus;
    }

    public void setChargerStatus(String chargerStatus) {
        this.chargerStatus = chargerStatus;
    }

    public String getMalfunction() {
        return malfunction;
    }

    public void setMalfunction(String malfunction) {
        this.malfunction = malfunction;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getChargingCurrentPWM() {
        return chargingCurrentPWM;
    }

    public void setChargingCurrentPWM(String chargingCurrentPWM) {
        this.chargingCurrentPWM = chargingCurrentPWM;
    }

    public String getPahase1Current() {
        return pahase1Current;
    }

    public void setPahase1Current(String pahase1Current) {
        this.pahase1Current = pahase1Current;
    }

    public String getPahase2Current() {
        return pahase2Current;
    }

    public void setPahase2Current(String pahase2Current) {
        this.pahase2Current = pahase2Current;
    }

    public String getPahase3Current() {
        return pahase3Current;
    }

    public void setPahase3Current(String pahase3Current) {
        this.pahase3Current = pahase3Current;
    }

    public String getEnergyConsumed() {
        return energyConsumed;
    }

    public void setEnergyConsumed(String energyConsumed) {
        this.energyConsumed = energyConsumed;
    }

    public String getRfid() {
        return rfid;
    }

    public void setRfid(String rfid) {
        this.rfid = rfid;
    }

    public String getChargingEnabled() {
        return chargingEnabled;
    }

    public void setChargingEnabled(String chargingEnabled) {
        this.chargingEnabled = chargingEnabled;
    }
}
