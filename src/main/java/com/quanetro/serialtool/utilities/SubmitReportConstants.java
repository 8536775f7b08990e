/*
 * Defines a text template for a charger status report. Each constant is a placeholder token set
 * off by # marks, and REPORT_STRING lays the tokens out as labelled lines. Filling the report
 * means replacing each token with its value. For example, putting 16 in place of CURRENT_PHASE_1
 * yields "Current in phase 1  : 16 A".
 */
package com.quanetro.serialtool.utilities;

public class SubmitReportConstants {


    public static final String SERIAL_NUMBER ="#SERIAL_NUMBER#";
    /**
     * Tokens must match exactly, including case: this token and the SIM tokens below are written
     * in lower case, unlike the rest.
     */
    public static final String FIRMWARE_VERSION ="#firmware_version#";


    public static final String CHARGING_ENABLED ="#CHARGING_ENABLED#";
    public static final String CHARGER_STATUS ="#CHARGER_STATUS#";
    public static final String MALFUNCTION ="#MALFUNCTION#";
    /**
     * The constant keeps this name, but its token text is spelled #TEMPERATURE#.
     */
    public static final String TEMPEARTURE ="#TEMPERATURE#";
    public static final String CHARGING_CURRENT_PWM ="#CHARGING_CURRENT_PWM#";
    public static final String CURRENT_PHASE_1 ="#CURRENT_PHASE_1#";
    public static final String CURRENT_PHASE_2 ="#CURRENT_PHASE_2#";
    public static final String CURRENT_PHASE_3 ="#CURRENT_PHASE_3#";
    public static final String ENERGY_CONSUMED ="#ENERGY_CONSUMED#";
    public static final String RFID_CUST_ID ="#RFID_CUST_ID#";
    public static final String METER_TYPE ="#METER_TYPE#";
    public static final String CHARGER_TYPE ="#CHARGER_TYPE#";
    public static final String OUTPUT_TYPE ="#OUTPUT_TYPE#";
    public static final String PRODUCTION_DATE ="#PRODUCTION_DATE#";
    public static final String CHARGING_PROTOCOL ="#CHARGING_PROTOCOL#";
    public static final String WHITE_LED_STANDBY ="#WHITE_LED_STANDBY#";
    /**
     * This token and MAX_CHARGING_CURRENT include a trailing A. Replacing the whole token with 32
     * gives "Breaker current : 32A", while replacing only "#MAX_SITE_CURRENT#" leaves "32AA".
     */
    public static final String MAX_SITE_CURRENT ="#MAX_SITE_CURRENT#A";
    public static final String MAX_CHARGING_CURRENT ="#MAX_CHARGING_CURRENT#A";
    public static final String OCPP ="#OCPP#";
    public static final String OCPP_END_POINT ="#OCPP_END_POINT#";
    public static final String APN ="#APN#";
    public static final String CBID ="#CBID#";
    public static final String IP ="#IP#";
    public static final String GPRS ="#GPRS#";
    public static final String AUTHENTICATION ="#AUTHENTICATION#";
    public static final String RFID ="#RFID#";


    public static final String ICCID ="#iccid#";
    public static final String SIM_IP ="#sim_ip#";
    public static final String SIM_IMSI ="#sim_imsi#";
    public static final String SIM_RSSI ="#sim_rssi#";
    public static final String SIM_BER ="#sim_ber#";

    /**
     * A compile-time constant built from the tokens above, so Java inlines it into the classes
     * that use it, and those classes need recompiling when a token changes. Line order and units
     * are fixed here, not by the order of the declarations: A for currents and KWh for energy. The
     * final line has no trailing newline.
     */
    public static final String REPORT_STRING ="Firmware version : " +FIRMWARE_VERSION+"\n" +
            "Serial number : "+SERIAL_NUMBER+"\n" +
            "Charger Status : " +CHARGER_STATUS+" \n" +
            "Malfunction : " +MALFUNCTION+"  \n" +
            "Temperature : "+TEMPEARTURE+" \n" +
            "Charging current PWM : " +CHARGING_CURRENT_PWM +" A\n" +
            "Current in phase 1  : " +CURRENT_PHASE_1 +" A\n" +
            "Current in phase 2  : " +CURRENT_PHASE_2 +" A\n" +
            "Current in phase 3  : " +CURRENT_PHASE_3 +" A\n" +
            "Energy consumed : " +ENERGY_CONSUMED+" KWh \n" +
            "Customer  RFID : " +RFID_CUST_ID +" \n" +
            "Charging enabled : "+CHARGING_ENABLED+"\n" +
            "Metre type : "+METER_TYPE+"\n" +
            "Charger type : "+CHARGER_TYPE+"\n" +
            "Output type : "+OUTPUT_TYPE+"\n" +
            "Production date : "+PRODUCTION_DATE+"\n" +
            "Charging protocol : "+CHARGING_PROTOCOL+"\n" +
            "Charging Enabled : "+WHITE_LED_STANDBY+"\n" +
            "Breaker current : "+MAX_SITE_CURRENT +"A\n" +
            "Charging current : "+MAX_CHARGING_CURRENT +"A\n" +
            "OCPP : "+OCPP +"\n" +
            "OCPP end point : "+OCPP_END_POINT+"\n" +
            "APN : "+APN+"\n" +
            "CBID : "+CBID+"\n" +
            "IP : "+IP+"\n" +
            "GPRS : "+GPRS+"\n" +
            "Authentication : "+AUTHENTICATION+"\n" +
            "RFID : "+RFID+"\n" +
            "SIM ICCID : "+ICCID+"\n" +
            "SIM IP : "+SIM_IP+"\n" +
            "SIM IMSI : "+SIM_IMSI+"\n" +
            "RSSI : "+SIM_RSSI+"\n" +
            "BER : "+SIM_BER;


}
