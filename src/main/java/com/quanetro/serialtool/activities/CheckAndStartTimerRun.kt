/*
 * Typed as a suspend CoroutineScope block, so it can be passed where a coroutine block is
 * expected.
 */
package com.quanetro.serialtool.activities

import kotlinx.coroutines.CoroutineScope

internal class CheckAndStartTimerRun : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
    }

}
