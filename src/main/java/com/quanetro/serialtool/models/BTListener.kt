/*
 * Callback contract with a single argument-free method, outsideClick.
 */
package com.quanetro.serialtool.models

interface BTListener {
    fun outsideClick()
}
