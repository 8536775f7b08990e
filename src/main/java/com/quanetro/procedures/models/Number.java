package com.quanetro.procedures.models;

import java.math.BigDecimal;

/**
 * A numeric step. BigDecimal keeps the exact decimal value; the field name hides java.lang.Number
 * inside this class.
 */
public class Number extends BaseClass {

    private BigDecimal Number = null;

    /**
     * @return the number
     */
    public BigDecimal getNumber( ) {
        return this.Number;
    }

    /**
     * @param value the number to set
     */
    public void setNumber(BigDecimal value) {
        this.Number = value;
    }
}
