// Builds on the standard library's internal continuation classes.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Starts [block] with [receiver] on the first resume within the given [context];
 * the second resume hands back the result the block suspended for.
 */
@Suppress("UNCHECKED_CAST")
internal class ContextualCoroutine<T>(
    completion: Continuation<T>,
    context: CoroutineContext,
    private val block: Any,
    private val receiver: Any?,
) : ContinuationImpl(completion as Continuation<Any?>, context) {

    // 0: not started, 1: block started, 2: completed
    private var label = 0

    /**
     * Same steps as the unconfined wrapper, but this one carries the context, so intercepted() can
     * dispatch it.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            // The first resume carries no value, only a possible exception, which is rethrown
            // before the block starts.
            0 -> {
                label = 1
                result.getOrThrow() // just check for exception
                (block as Function2<Any?, Continuation<T>, Any?>)(receiver, this)
            }
            // The block suspended and is now resumed; its value or exception becomes the
            // coroutine's outcome.
            1 -> {
                label = 2
                result.getOrThrow()
            }
            else -> error("This coroutine had already completed")
        }
}
