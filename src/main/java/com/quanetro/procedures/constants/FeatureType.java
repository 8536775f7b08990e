/*
 * Maps feature names to short string codes, each starting with G and all distinct, so a code can
 * be compared with equals to pick the feature.
 */
package com.quanetro.procedures.constants;

public class FeatureType {
    public static final String TIME = "GT";
    public static final String CONFIGURE_CHARGE_SPOT = "GCC";
    public static final String PING_MODULE = "GCT";

    public static final String FUNCTIONAL_TEST = "GFT";
    public static final String LOAD_TEST = "GLT";
    public static final String MAIN_BOARD_PROGRAMMING = "GMP";

    public static final String CHARGER_INSTALLATION = "GI";
    public static final String CHARGER_REPAIR = "GR";

    public static final String PRODUCT_PACKAGING = "GP";
    public static final String VISUAL_TEST = "GVT";


    public static final String CHARGER_SUB_ASSEMBLY = "GSA";
    public static final String CHARGER_ASSEMBLY = "GCA";
    public static final String CHARGER_FINAL_ASSEMBLY = "GFA";
    /**
     * GS is also the start of GSA, GST, GSTM and GSM, so matching codes by prefix rather than by
     * whole string would confuse these features.
     */
    public static final String SURVEY = "GS";
    public static final String AES = "GAES";

    public static final String ADD_CHARGER = "GAC";

    public static final String MC = "GSTM";
    public static final String MC_SETTINGS = "GCSM";
    public static final String SERIAL_TOOL = "GST";

    public static final String MC_BT_CONFIG = "GMBC";

    public static final String ASSIGNER = "GJA";
    public static final String BUIDER = "GJB";

    /**
     * GSM is the same string as PermissionNames.SIM_MODULE_PERMISSION.
     */
    public static final String SIM_MODULE_TEST = "GSM";
}
