/*
 * Lists the base names of HTML template files, one for each ability type and several for the parts
 * of a procedure page; the values carry no file extension.
 */
package com.quanetro.procedures.constants;

public class HtmlFileName {

    public static final String TXT_ABILITY = "TXTAbility";
    public static final String MSG_ABILITY = "MSGAbility";
    public static final String RGX_ABILITY = "RGXAbility";
    public static final String BC_ABILITY = "BCAbility";
    public static final String NUM_ABILITY = "NUMAbility";
    public static final String LOC_ABILITY = "LOCAbility";
    public static final String IMG_ABILITY = "IMGAbility";
    /**
     * Most ability names are a ProcedureTypes code followed by Ability, but this one writes IMGs,
     * the date one writes Date, and MSC and SSR add SingleItem, so names cannot be built from the
     * codes alone.
     */
    public static final String IMGS_ABILITY = "IMGsAbility";
    public static final String VDO_ABILITY = "VDOAbility";
    public static final String Date_ABILITY = "DateAbility";
    public static final String MSC_ABILITY = "MSCAbilitySingleItem";
    public static final String SSR_ABILITY = "SSRAbilitySingleItem";

    public static final String PROCEDURE_DATE = "ProcedureDate";
    public static final String SINGLE_PROCEDURE = "SingleProcedure";
    public static final String PROCEDURE_HEADER = "ProcedureHeader";
    public static final String PROCEDURE_LOCATION = "ProcedureLocation";
    public static final String CONTAINER = "Container";
    public static final String PROCEDURE_HEADER_ONLY_TITLE = "ProcedureHeaderOnlyTitle";
}
