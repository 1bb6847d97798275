package app.thread

import android.os.Process
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class PriorityThreadFactory(private val priority: Int, private val prefix: String, private val daemon: Boolean) : ThreadFactory {
    /**
     * Starts at 1, giving names like prefix-1, prefix-2.
     */
    private val threadNumber = AtomicInteger(1)

    private fun runWithPriority(runnable: Runnable) {
        try {
            // Runs inside the new thread because Process.setThreadPriority applies to the calling
            // thread; failures are ignored so the task still runs.
            Process.setThreadPriority(priority)
        } catch (e: Throwable) {
        }

        runnable.run()
    }

    override fun newThread(runnable: Runnable): Thread {
        val priorityRunnable = Runnable { runWithPriority(runnable) }
        // When the flag is set, the thread is a daemon and its name gets a running number after the prefix
        val threadName = if (daemon) prefix + "-" + threadNumber.getAndIncrement() else prefix
        return Thread(priorityRunnable, threadName).apply { isDaemon = daemon }
    }
}
