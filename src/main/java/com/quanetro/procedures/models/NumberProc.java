/*
 * Serializable box for one int that starts at 0; package code can also reach the field directly.
 */
package com.quanetro.procedures.models;

import java.io.Serializable;

public class NumberProc implements Serializable {

    int numberProc = 0;

    public int getNumberProc() {
        return numberProc;
    }

    public void setNumberProc(int numberProc) {
        this.numberProc = numberProc;
    }

}
