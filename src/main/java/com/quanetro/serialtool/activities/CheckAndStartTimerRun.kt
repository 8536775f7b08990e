package com.quanetro.serialtool.activities

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body with two parameters (scope and continuation); it does nothing but complete with
 * Unit.
 */
internal class CheckAndStartTimerRun(completion: Continuation<Any?>?) : SuspendLambda(
    2,
    completion
), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(result: Result<Any?>): Any {
        // Rethrows a failure passed in by the resuming caller instead of completing normally.
        result.getOrThrow()
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Each launch gets a fresh instance bound to the given continuation.
        return CheckAndStartTimerRun(completion as Continuation<Any?>)
    }

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(scope, continuation) as CheckAndStartTimerRun).invokeSuspend(Result.success(Unit))
    }

}
