/*
 * Keeps a SimDetailsModel only when its msisdn is absent from idList, so an empty idList keeps
 * every entry.
 */
package com.quanetro.serialtool.activities

import com.quanetro.dbmodule.dbmodels.SimDetailsModel

internal class MsisdnNotInListFilter internal constructor(private val idList: List<String>) : (SimDetailsModel) -> Boolean {
    override fun invoke(it: SimDetailsModel): Boolean {
        return !idList.contains(it.msisdn)
    }

}
