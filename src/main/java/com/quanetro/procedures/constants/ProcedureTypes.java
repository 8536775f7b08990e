package com.quanetro.procedures.constants;

/*
MSG - Alert Message
IMG - Photo
IMGS - Photos
TXT - Comment
LOC - GPS Location
BC - Barcode
DATE - Date
SSR - Single Select
MSC - Multiple Select
VDO - Video
NUM - Number
RGX - Regex
* */
public class ProcedureTypes {
    /**
     * Short type codes; the values match the prefixes of the HtmlFileName ability names, such as
     * "TXT" and "TXTAbility".
     */
    public static final String MESSAGE = "MSG";
    public static final String NUMBER = "NUM";
    /**
     * This differs from IMAGE only by a trailing "S", so prefix checks on "IMG" also match it.
     */
    public static final String MULTIPLE_IMAGES = "IMGS";
    public static final String IMAGE = "IMG";
    public static final String VIDEO_ABILITY = "VDO";
    public static final String TEXT = "TXT";
    public static final String BARCODE = "BC";
    public static final String DATE = "DATE";
    public static final String MULTISELECT = "MSC";
    public static final String SINGLESELECT = "SSR";
    public static final String REGEX = "RGX";
    public static final String LOCATION = "LOC";
}
