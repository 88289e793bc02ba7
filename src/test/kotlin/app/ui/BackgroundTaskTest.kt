/*
 * Checks that BackgroundTask runs doInBackground on a thread other than the main one, hands the
 * result to onPostExecute on the main looper's thread, and refuses a second execute.
 */
package app.ui

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTaskTest {
    private class Task : BackgroundTask<Int, Void, String>() {
        var backgroundThread: Thread? = null
        var postThread: Thread? = null
        var result: String? = null

        override fun doInBackground(vararg params: Int?): String {
            backgroundThread = Thread.currentThread()
            return "got ${params[0]}"
        }

        override fun onPostExecute(result: String?) {
            postThread = Thread.currentThread()
            this.result = result
        }
    }

    @Test
    fun runsOffTheMainThreadAndPostsItsResultOnIt() {
        val task = Task()
        task.execute(7)
        var waited = 0
        // onPostExecute is posted to the main looper, so the loop pumps it while it waits; after
        // 500 rounds of 10 ms, about five seconds, it gives up and the assertions fail.
        while (task.status != BackgroundTask.Status.FINISHEDStatus && waited++ < 500) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals("got 7", task.result)
        assertEquals(Looper.getMainLooper().thread, task.postThread)
        assertNotEquals(Looper.getMainLooper().thread, task.backgroundThread)

        // A finished task is expected to throw IllegalStateException when it is executed again.
        val error = runCatching { task.execute(8) }.exceptionOrNull()
        assertEquals(IllegalStateException::class.java, error?.javaClass)
    }
}
