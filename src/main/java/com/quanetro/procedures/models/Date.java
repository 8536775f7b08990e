package com.quanetro.procedures.models;

/**
 * A procedure step whose chosen value is stored as a Long, with the same numeric form as DateTime.
 */
public class Date extends BaseClass {

    private Long SelectedDate = null;

    /**
     * @return the selectedDate
     */
    public Long getSelectedDate( ) {
        return this.SelectedDate;
    }

    /**
     * @param value the selectedDate to set
     */
    public void setSelectedDate(Long value) {
        this.SelectedDate = value;
    }

}
