package app.ui

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This class encapsulates a unit of work that will run asynchronously off the
 * Main thread or UI thread. It should be used when you want to perform heavy
 * computation and update the UI with the results within an activity. All of its
 * protected methods will run on the main thread, except `doInBackground`.
 * This class reconstructs and mimics android AsyncTask
 *
 */


abstract class BackgroundTask<Params, Progress, Result> {

    // Holds the Job on which onPreExecute runs and doInBackground is started.
    private var job: Job? = null
    // Holds a reference to the async result (if any) from the
    // long-running operation invoked on Dispatchers.Default Thread.
    private var deferredResult: Deferred<Result>? = null
    // Indicates if this task has been cancelled or not.
    private var cancelled = false
    // Convenience initialization of log tag
    private val tag by lazy { BackgroundTask::class.java.simpleName }

    // Maintain the state of the operation executed by this class -
    // PENDING, RUNNING, FINISHED
    var
            status = Status.PENDINGStatus
        private set

    enum class Status {//definition of start, run and finish
        PENDINGStatus, RUNNINGStatus, FINISHEDStatus
    }

    protected open fun onPreExecute() {}

    protected abstract fun doInBackground(vararg params: Params?): Result

    protected abstract fun onPostExecute(result: Result?)

    fun execute(vararg params: Params?) {
        executeOnDispatcher(Dispatchers.Default, *params)
    }

    private fun executeOnDispatcher(dispatcher: CoroutineDispatcher, vararg params: Params?) {
        // A task runs once. A second execute throws, whether the first run is still going or has
        // finished.
        if (status != Status.PENDINGStatus) {//if not at start of sequence
            when (status) {
                Status.RUNNINGStatus -> throw IllegalStateException("Task is already running.")
                Status.FINISHEDStatus -> throw IllegalStateException("Task has already been executed")
                else -> {
                }
            }
        }

        // Set before launching, so a repeat call made before the coroutine starts also throws.
        status = Status.RUNNINGStatus

        // All callbacks except doInBackground run on Dispatchers.Main. Only doInBackground uses
        // the given dispatcher.
        GlobalScope.launch(Dispatchers.Main) {

            job = launch(Dispatchers.Main) {
                onPreExecute()
                deferredResult = async(dispatcher) { doInBackground(*params) }
            }
            // join also waits for the child async, so doInBackground has finished and
            // deferredResult is set here.
            job!!.join()


            // When cancelled is true, onPostExecute is skipped and status stays RUNNINGStatus.
            if (!cancelled) {
                withContext(Dispatchers.Main) {
                    val result = deferredResult!!.await()
                    onPostExecute(result)
                    // Set only after onPostExecute returns; if it throws, status stays
                    // RUNNINGStatus.
                    status = Status.FINISHEDStatus
                }
            }
        }
    }

}
