// Builds on the standard library's internal continuation classes.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/**
 * Starts [block] with [receiver] on the first resume when the completion has an empty
 * context; the second resume hands back the result the block suspended for.
 */
@Suppress("UNCHECKED_CAST")
internal class UnconfinedStartedCoroutine<T>(
    completion: Continuation<T>,
    private val block: Any,
    private val receiver: Any?,
) : RestrictedContinuationImpl(completion as Continuation<Any?>) {

    // 0: not started, 1: block started, 2: completed
    private var label = 0

    /**
     * Steps through label: start the block, then accept its result; a third resume throws.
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
