/*
 * Holds view configuration values and marks each unset value with a sentinel: strings start null
 * and the two ints start at -1. A caller can therefore tell a value that was never set from a real
 * 0. The setters store whatever they are given, so passing null or -1 makes a field look unset
 * again.
 */
package com.quanetro.serialtool.models;

public class ViewConfigObject {

    private String meterType = null;
    private int chargerType = -1;
    private String outputType = null;
    private String productionDate = null;
    private String chargingProtocol = null;
    private int whiteLedStandby = -1;

    public String getMeterType() {
        return meterType;
    }

    public void setMeterType(String meterType) {
        this.meterType = meterType;
    }

    public int getChargerType() {
        return chargerType;
    }

    public void setChargerType(int chargerType) {
        this.chargerType = chargerType;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public String getProductionDate() {
        return productionDate;
    }

    public void setProductionDate(String productionDate) {
        this.productionDate = productionDate;
    }

    public String getChargingProtocol() {
        return chargingProtocol;
    }

    public void setChargingProtocol(String chargingProtocol) {
        this.chargingProtocol = chargingProtocol;
    }

    public int getWhiteLedStandby() {
        return whiteLedStandby;
    }

    public void setWhiteLedStandby(int whiteLedStandby) {
        this.whiteLedStandby = whiteLedStandby;
    }
}
