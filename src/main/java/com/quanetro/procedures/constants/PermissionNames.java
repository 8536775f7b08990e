/*
 * Holds permission names as exact strings, mixing spaced labels such as Configure Charger with
 * joined ones such as HistoryCheckIn, so spacing and case must match when compared.
 */
package com.quanetro.procedures.constants;

public class PermissionNames {
    public static final String HOME_BALANCE = "Home Balance";
    public static final String RCD_TEST = "RCD Test";
    public static final String CONFIGURATION_PERMISSION = "Configure Charger";
    public static final String CONFIGURE_OCPP = "Configure OCPP";
    public static final String CONFIGURE_RFID = "Configure RFID";
    /**
     * The value holds a slash and lower-case letters, so s/n must be matched exactly as written.
     */
    public static final String CONFIGURE_S_N = "Configure s/n";
    public static final String CONFIGURE_GPRS = "Configure GPRS";
    public static final String CONFIGURE_MALFUNCTION = "Configure Malfunction";
    public static final String DISABLE_BLUETOOTH = "Disable Bluetooth";
    public static final String H_CHECK_IN = "HistoryCheckIn";
    public static final String H_CHECK_OUT = "HistoryCheckOut";
    public static final String R_SICK_DAY = "ReportSickDay";
    public static final String R_LEAVE_DAY = "ReportLeaveDay";
    public static final String REMOTE_SUPPORT = "Request Support";
    public static final String CONSOLE_ACCESS = "ConsoleAccess";
    public static final String SIM_TOOLS = "SIM Tools";
    public static final String TMP_LIMIT = "TMP Limit";
    public static final String CONFIGURE_BLE_ACCESS = "Configure BT";
    public static final String RESET_BLE_ACCESS = "Reset BT";
    public static final String SEARCH_IP = "Search IP";
    public static final String SEARCH_SIM = "Search Sim";
    public static final String SEARCH_SERIAL_NUMBER = "Search Serial Number";

    /**
     * GSM is the same string as FeatureType.SIM_MODULE_TEST, so one value serves both as a
     * permission name and as a feature code.
     */
    public static final String SIM_MODULE_PERMISSION = "GSM";
}
