/*
 * Holds the tokens that are searched for in HTML templates and replaced with data; every token is
 * wrapped in # signs so it stands apart from ordinary markup text. Constant names do not always
 * match the token text, for example LOCATION_LNG is #LOC_LONG# and JOBCARD_ID is #JOBCARD_NUMBER#,
 * so search templates by the value.
 */
package com.quanetro.procedures.constants;

public class HtmlPlaceHolder {
    public static final String ABILITY_HEADER = "#ABILITY_HEADER#";
    public static final String ABILITY_DATA = "#ABILITY_DATA#";
    public static final String ABILITY_LOCATION = "#ABILITY_LOCATION#";
    public static final String ABILITY_DATE = "#ABILITY_TAKEN_DATE#";
    /**
     * The token text is #ABILITY_TYPE#, even though the constant name says PROCEDURE.
     */
    public static final String PROCEDURE_TYPE = "#ABILITY_TYPE#";

    public static final String PROCEDURE_TITLE = "#PROCEDURE_TITLE#";
    public static final String MSG_BODY = "#MESSAGE_BODY#";
    public static final String TEXT = "#TEXT#";
    public static final String REGEX = "#RGX_VALUE#";
    public static final String BC_DATA = "#BARCODEDATA#";
    public static final String BARCODE = "#BARCODE#";

    public static final String NUMBER = "#NUMBER#";

    public static final String LOCATION_HREF = "#LOCATION_HREF#";

    public static final String LOCATION_LAT = "#LOC_LAT#";
    public static final String LOCATION_LNG = "#LOC_LONG#";

    public static final String IMG_DATA = "#IMAGE_DATA#";
    /**
     * IMGS_DESCRIPTION and PROCEDURE_DESCRIPTION are the same string, so replacing either one
     * fills every position that either was meant for in a template.
     */
    public static final String IMGS_DESCRIPTION = "#PROCEDURE_DESCRIPTION#";
    public static final String PROCEDURE_DESCRIPTION = "#PROCEDURE_DESCRIPTION#";

    public static final String VDO_DATA = "#VDO_URL#";

    public static final String OPTION_TEXT = "#OPTION_TEXT#";

    public static final String SELECTED = "#SELECTED#";

    public static final String STATUS = "#STATUS#";

    public static final String DATE = "#DATE#";

    //Job Card
    public static final String BASE_URL = "#BASE_URL#";
    public static final String JOBCARD_ID = "#JOBCARD_NUMBER#";
    public static final String JOBCARD_REFERENCE_ID = "#JOBCARD_REFERENCE_NUMBER#";
    public static final String JOBCARD_PROCEDURE = "#PROCEDURES#";
    public static final String JOBCARD_IS_MANUALLY = "#ISMANUALLY#";
    public static final String JOBCARD_TYPE = "#JOBCARD_TYPE#";
    public static final String JOBCARD_ASSIGNEE = "#ASSIGNEE_NAME#";
    public static final String JOBCARD_CURRENT_DATE = "#CURRENT_DATE#";
    public static final String JOBCARD_DESCRIPTION = "#JOBCARD_DESCRIPTION#";
    public static final String JOBCARD_TITLE = "#JOBCARD_TITLE#";
    public static final String JOBCARD_APP_VERSION = "#APP_VERSION#";
    public static final String JOBCARD_CURRENT_ADDRESS = "#ADDRESS#";
    public static final String JOBCARD_LAST_UPDATED_DATE = "#LAST_UPDATED_DATETIME#";

    /**
     * Same string as DATE, so a template cannot give these two different values.
     */
    public static final String PROCEDURE_DATE = "#DATE#";
    public static final String PROCEDURE_LOCATION = "#LOCATION#";
    /**
     * The #PROCEDURE_STATUS# token belongs to PROCEDURE_STATUS_COUNT below, not to this constant,
     * which carries #STATUS_ICON_URL#.
     */
    public static final String PROCEDURE_STATUS = "#STATUS_ICON_URL#";
    public static final String PROCEDURE_STATUS_COUNT = "#PROCEDURE_STATUS#";
}
