/*
 * Mutable holder for one charger's type, serial, PCB and SIM values.
 */
package com.quanetro.serialtool.models

class AddedChargerList {
    var chargerType: String?=null
    var chargerTypeId: Int?=null
    var serialNo: String?=null
    var pcbNo: String?=null
    var simNo: String?=null
}
