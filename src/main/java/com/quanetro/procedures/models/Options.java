package com.quanetro.procedures.models;

import java.io.Serializable;

/**
 * One selectable choice: an id and the text shown for it. Both may be null.
 */
public class Options implements Serializable {

    private Integer  OptionId =  null;
    private String  OptionText =  null;

    /**
     * @return the id
     */
    public Integer getOptionId( ) {
        return this.OptionId;
    }

    /**
     * @param value the optionId to set
     */
    public void setOptionId(Integer value) {
        this.OptionId = value  ;
    }


    /**
     * @return the optionText
     */
    public String getOptionText( ) {
        return this.OptionText;
    }

    /**
     * @param value the optionText to set
     */
    public void setOptionText(String value) {
        this.OptionText = value;
    }

}
