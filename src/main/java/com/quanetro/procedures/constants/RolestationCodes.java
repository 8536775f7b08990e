/*
 * Codes for charger kinds, each beginning GRA; HMC_CHARGER is the only six-letter one, the rest
 * have five.
 */
package com.quanetro.procedures.constants;

public class RolestationCodes {
    public static final String H_CHARGER = "GRAHC";
    public static final String HS_CHARGER = "GRAHS";
    public static final String M_CHARGER = "GRAMC";
    public static final String POLE_CHARGER = "GRAVW";
    public static final String HMC_CHARGER = "GRAHMC";
    public static final String WALL_CHARGER = "GRAVP";
}
