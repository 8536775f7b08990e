/*
 * Mutable pair of a label and a pattern; the pattern stays an uncompiled string, so a malformed
 * one fails only where it gets compiled.
 */
package dev.android.create_and_assign.models;

/**
 * A preset pattern offered in the regex dropdown: its label and the pattern itself.
 */
public class RegexText {
    private String name;
    private String regex;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }
}
