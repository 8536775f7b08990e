package com.quanetro.procedures.models;

import java.util.List;

/**
 * A step where many options can be chosen. The ids are stored as selected indices, and the chosen
 * texts are kept in a separate list.
 */
public class MultiSelect extends BaseClass {

    /**
     * Nothing keeps SelectedIds and SelectedValues the same length or in the same order.
     */
    private List<Integer> SelectedIds = null;
    private List<String> SelectedValues = null;
    private List<Options> OptionList = null;
    private String ShortDescription = null;

    /**
     * @return the selectedIndices
     */
    public List<Integer> getSelectedIndices( ) {
        // The getter is named for indices but returns the SelectedIds field.
        return this.SelectedIds;
    }

    /**
     * @param value the selectedIndices to set
     */
    public void setSelectedIndices(List<Integer> value) {
        this.SelectedIds = value;
    }

    /**
     * @return the selectedValues
     */
    public List<String> getSelectedValues( ) {
        return this.SelectedValues;
    }

    /**
     * @param value the selectedValues to set
     */
    public void setSelectedValues(List<String> value) {
        this.SelectedValues = value;
    }

    /**
     * @return the options
     */
    public List<Options> getOptionList( ) {
        return this.OptionList;
    }

    /**
     * @param value the options to set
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
