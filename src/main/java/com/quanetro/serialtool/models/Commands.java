/*
 * Defines the slash-prefixed command tokens as shared constants, so callers compare or build
 * commands from one place instead of repeating literals.
 */
package com.quanetro.serialtool.models;

public class Commands {
    public static final String START = "/technicianStart";
    public static final String END = "/technicianEnd";
    public static final String FLOW_CONTROL = "/flowControl";
    public static final String STOP_BIT = "/stopBit";
    public static final String PARITY = "/parity";
    public static final String DATA_BIT = "/dataBit";
    public static final String RESET = "/reset";
    /**
     * MESSAGE and PASSWORD are the only tokens ending in a slash, so appended text stays separate
     * from the token, e.g. MESSAGE + "hi" gives "/msg/hi".
     */
    public static final String MESSAGE = "/msg/";
    public static final String ENTER = "/lineBreak";
    public static final String TAB = "/tab";
    public static final String CTRL_C = "/ctrlC";

    public static final String BAUD_RATE = "/baudRate";
    public static final String PASSWORD = "/pwd/";
}
