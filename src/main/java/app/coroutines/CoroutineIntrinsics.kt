// Builds on the standard library's internal continuation classes.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
// The member ContinuationImpl.intercepted() is internal to the standard library, so a call to it
// here would resolve to the extension below itself; the standard library's own does the member call.
import kotlin.coroutines.intrinsics.intercepted as interceptedByStdlib

/**
 * Returns a continuation that runs this suspend block with receiver on its first resume; nothing
 * runs before that.
 */
fun <R, T> (suspend R.() -> T).createCoroutineUnintercepted(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit> {
    val probeCompletion = probeCoroutineCreated(completion)
    // Compiled suspend lambdas extend BaseContinuationImpl and build their own state machine; any
    // other function object gets a wrapper.
    return if (this is BaseContinuationImpl)
        create(receiver, probeCompletion)
    else {
        val context = probeCompletion.context
        // An empty context has no interceptor, so the restricted wrapper is enough.
        if (context === EmptyCoroutineContext)
            UnconfinedStartedCoroutine(probeCompletion, this, receiver)
        else
            ContextualCoroutine(probeCompletion, context, this, receiver)
    }
}

/**
 * Only ContinuationImpl can be intercepted; any other continuation is returned unchanged.
 */
fun <T> Continuation<T>.intercepted(): Continuation<T> =
    (this as? ContinuationImpl)?.interceptedByStdlib() ?: this
