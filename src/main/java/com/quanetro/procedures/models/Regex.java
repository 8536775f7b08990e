package com.quanetro.procedures.models;

/**
 * A text step whose input is checked against Regex. Value holds the entry and HintText guides it.
 */
public class Regex extends BaseClass {

    /**
     * The field shadows the class name, so this.Regex always refers to the field.
     */
    private String Regex = null;
    private String HintText = null;
        private String Value = null;

    /**
     * @return the regex
     */
    public String getRegex( ) {
        return this.Regex;
    }

    /**
     * @param value the regex to set
     */
    public void setRegex(String value) {
        this.Regex = value;
    }
    /**
     * @return the hintText
     */
    public String getHintText() {
        return this.HintText;
    }

    /**
     * @param value the hintText to set
     */
    public void setHintText(String value) {
        this.HintText = value;
    }

    /**
     * @return the value
     */
    public String getValue( ) {
        return this.Value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.Value = value;
    }


}
