/*
 * Directory prefixes ending in a slash, so a file name appends directly.
 */
package com.quanetro.procedures.constants;

public class UploadOptionConstants {

    public static final String PREFIX_DIRECTORY_NAME = "Multitool/Jobcard/";
    public static final String PREFIX_TEMPLATE_DIRECTORY_NAME = "Multitool/Jobcard-template/";
}
