package com.quanetro.procedures.models;

/**
 * A step that holds free text, null until set.
 */
public class Text extends BaseClass {

    private String Text = null;

    /**
     * @return the Text
     */
    public String getText( ) {
        return this.Text;
    }

    /**
     * @param value the Text to set
     */
    public void setText(String value) {
        this.Text = value;
    }

}
