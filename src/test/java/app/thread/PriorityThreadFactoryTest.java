/*
 * Checks a thread factory's names, daemon flag and priority. Threads are inspected before they
 * start, and one is started so it can read its own priority from inside.
 */
package app.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriorityThreadFactoryTest {
    @Test
    public void namesThreadsAndRunsTasksAtThePriority() throws Exception {
        PriorityThreadFactory numbered = new PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, "cards", true);
        // Starts at MIN_VALUE so the assertion fails if the task never runs.
        AtomicInteger seen = new AtomicInteger(Integer.MIN_VALUE);
        Thread first = numbered.newThread(() -> seen.set(Process.getThreadPriority(Process.myTid())));
        assertEquals("cards-1", first.getName());
        assertTrue(first.isDaemon());
        // The counter advances for every thread created, whether or not it is started.
        assertEquals("cards-2", numbered.newThread(() -> { }).getName());
        first.start();
        // join makes the task's write visible before the check.
        first.join();
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND, seen.get());

        PriorityThreadFactory plain = new PriorityThreadFactory(Process.THREAD_PRIORITY_DEFAULT, "io", false);
        // With false, every thread gets the bare name and no number.
        assertEquals("io", plain.newThread(() -> { }).getName());
        Thread second = plain.newThread(() -> { });
        assertEquals("io", second.getName());
        assertFalse(second.isDaemon());
    }
}
