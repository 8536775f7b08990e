package com.quanetro.procedures.models;

import java.util.List;

/**
 * A step where a single option is chosen, stored as both its id and its text.
 */
public class SingleSelect extends BaseClass {

    private Integer SelectedId = null;
    private String SelectedValue = null;
    private List<Options> OptionList = null;
    private String ShortDescription = null;

    /**
     * @return the selectedId
     */
    public Integer getSelectedId( ) {
        return this.SelectedId;
    }

    /**
     * @param value the selectedId to set
     */
    public void setSelectedId(Integer value) {
        this.SelectedId = value;
    }

    /**
     * @return the selectedValue
     */
    public String getSelectedValue( ) {
        return this.SelectedValue;
    }
    /**
     * @param value the selectedValue to set
     */
    public void setSelectedValue(String value) {
        this.SelectedValue = value;
    }

    /**
     * @return the options
     */
    public List<Options> getOptionList( ) {
        return this.OptionList;
    }
    /**
     * @param value the optionList to set
     */
    public void setOptionList(List<Options> value) {
        this.OptionList = value;
    }
    /**
     * @return the shortDescription
     */
    public String getShortDescription( ) {
        return this.ShortDescription;
    }
    /**
     * @param value the ShortDescription to set
     */
    public void setShortDescription(String value) {
        this.ShortDescription = value;
    }

}
