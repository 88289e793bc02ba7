/*
 * Tests createCoroutineUnintercepted and intercepted on suspend extension blocks of type String.()
 * -> Int. A compiled lambda is expected to run nothing until its first resume. A function
 * reference is wrapped in a coroutine whose class depends on whether the completion's context
 * holds a ContinuationInterceptor. Completion records whatever result reaches it, and the
 * top-level pending field holds the continuation that plusLater suspends on, so a test can resume
 * it by hand.
 */
package app.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Shared top-level state: the third test sets it back to null before the failed start, so a null
 * afterwards proves the block never reached suspendCoroutine.
 */
private var pending: Continuation<Int>? = null

// Function references to suspend functions are not compiled lambdas, so they take the wrapper path.
private suspend fun String.doubled(): Int = length * 2

/**
 * Suspends until pending is resumed, then adds the receiver's length: on "ab" resumed with 40 it
 * returns 40 + 2 = 42.
 */
private suspend fun String.plusLater(): Int = suspendCoroutine { pending = it } + length

class CoroutineIntrinsicsTest {
    /**
     * Stores the final result instead of acting on it, so result stays null for as long as the
     * coroutine is suspended.
     */
    private class Completion<T>(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<T> {
        var result: Result<T>? = null
        override fun resumeWith(result: Result<T>) {
            this.result = result
        }
    }

    /** Hands back a continuation of its own for every continuation it intercepts. */
    private class Interceptor : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        /**
         * The returned Completion drops the continuation it was given, so the tests only check its
         * type and never resume it.
         */
        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = Completion()
    }

    private val doubled: suspend String.() -> Int = String::doubled

    @Test
    fun compiledLambdaStartsOnItsFirstResume() {
        // Still false after creation, which shows that creating the coroutine ran none of the
        // body.
        var started = false
        val completion = Completion<Int>()
        val block: suspend String.() -> Int = { started = true; length }
        val coroutine = block.createCoroutineUnintercepted("four", completion)
        assertFalse(started)
        coroutine.resume(Unit)
        assertEquals(4, completion.result?.getOrThrow())
    }

    @Test
    fun otherBlocksAreWrappedByTheirContext() {
        val completion = Completion<Int>()
        // With an empty context the wrapper is expected to be UnconfinedStartedCoroutine; "abc"
        // doubled gives 6.
        val unconfined = doubled.createCoroutineUnintercepted("abc", completion)
        assertEquals("UnconfinedStartedCoroutine", unconfined.javaClass.simpleName)
        unconfined.resume(Unit)
        assertEquals(6, completion.result?.getOrThrow())

        // The Interceptor in the completion's context selects the ContextualCoroutine wrapper
        // instead; "abcd" doubled gives 8.
        val withInterceptor = Completion<Int>(Interceptor())
        val contextual = doubled.createCoroutineUnintercepted("abcd", withInterceptor)
        assertEquals("ContextualCoroutine", contextual.javaClass.simpleName)
        contextual.resume(Unit)
        assertEquals(8, withInterceptor.result?.getOrThrow())
    }

    @Test
    fun suspendedBlockHandsOnItsLaterResultAndAFailedStartRunsNothing() {
        val completion = Completion<Int>()
        val later: suspend String.() -> Int = String::plusLater
        later.createCoroutineUnintercepted("ab", completion).resume(Unit)
        // The block is parked inside suspendCoroutine, so nothing has reached the completion yet.
        assertNull(completion.result)
        pending!!.resume(40)
        assertEquals(42, completion.result?.getOrThrow())

        pending = null
        val failed = Completion<Int>(Interceptor())
        // Starting with a failure instead of Unit is expected to pass the exception straight to
        // the completion without running the block.
        later.createCoroutineUnintercepted("ab", failed).resumeWith(Result.failure(IllegalStateException("stop")))
        assertEquals("stop", failed.result?.exceptionOrNull()?.message)
        assertNull(pending)
    }

    @Test
    fun interceptedHandsBackTheDispatchersContinuation() {
        val block: suspend String.() -> Int = { length }
        val lambda = block.createCoroutineUnintercepted("a", Completion(Interceptor()))
        // For a compiled lambda, intercepted goes through the context's interceptor and so returns
        // a Completion.
        assertTrue(lambda.intercepted() is Completion<*>)
        val unconfined = doubled.createCoroutineUnintercepted("a", Completion())
        // A wrapper with an empty context has no interceptor to ask, so intercepted returns the
        // very same object.
        assertSame(unconfined, unconfined.intercepted())
    }
}
