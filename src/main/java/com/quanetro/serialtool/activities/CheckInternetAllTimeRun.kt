/*
 * A suspend CoroutineScope block that shows a long "No Internet" toast on the activity each time
 * it is invoked.
 */
package com.quanetro.serialtool.activities

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class CheckInternetAllTimeRun(private val activity: SimTestActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val toast =
            Toast.makeText(activity, "No Internet", Toast.LENGTH_LONG)
        toast.show()
    }

}
