/*
 * HTML comment strings marking break points between ability and container sections.
 */
package com.quanetro.procedures.constants;

public class HtmlSplitter {
    public static final String ABILITY_SPLITTER = "<!-- Ability Break-->";
    public static final String JOB_CARD_SPLITTER = "<!-- Container Break -->";
}
