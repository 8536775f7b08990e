package com.quanetro.serialtool.activities

import android.widget.Toast
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that shows a long "No Internet" toast for the given activity.
 */
internal class CheckInternetAllTimeRun(private val activity: SimTestActivity, completion: Continuation<Any?>?) : SuspendLambda(
    2,
    completion
), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any {
        // Rethrows any failure handed to the coroutine before touching the UI.
        result.getOrThrow()
        val toast =
            Toast.makeText(activity, "No Internet", Toast.LENGTH_LONG)
        // Toast.show must run on the main thread, so the launching dispatcher has to be main.
        toast.show()
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The activity is carried into each fresh instance; the scope value is ignored.
        return CheckInternetAllTimeRun(activity, completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(scope, continuation) as CheckInternetAllTimeRun).invokeSuspend(Result.success(Unit))
    }

}
