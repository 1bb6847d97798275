// Stand-in for the host SDK's task manager (not part of this library): runs tasks one at a time,
// off the caller's thread, on a background-priority thread.
package task

import android.os.Process
import app.thread.PriorityThreadFactory
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import logger.Logger

class TaskManager(private val logger: Logger) {

    private val executor = ScheduledThreadPoolExecutor(
        1,
        PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, "sdk-task", true)
    )

    fun submit(task: SdkTask) {
        executor.execute { run(task) }
    }

    /** Runs the task after [DELAY_MS]. */
    fun submitDelayed(task: SdkTask) {
        executor.schedule({ run(task) }, DELAY_MS, TimeUnit.MILLISECONDS)
    }

    private fun run(task: SdkTask) {
        try {
            task.body.run()
        } catch (t: Throwable) {
            logger.log(1, t) { "TaskManager run() : task ${task.name} failed" }
        }
    }

    companion object {
        const val DELAY_MS = 300L
    }
}
