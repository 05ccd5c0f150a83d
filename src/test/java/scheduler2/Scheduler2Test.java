/*
 * JUnit tests that drive a Scheduler2 with tasks held open by latches. They check the thread
 * limit, how tasks move between queued, active and stopped, the order in which lists are reported,
 * and that allDone comes once; later tests repeat short runs many times to catch exceptions, hangs
 * and wrong thread counts. Each Task counts down started when run() begins and then blocks on
 * release, so the test decides when each thread ends. The shared fields give every test a fresh
 * client and a scheduler limited to one thread, while the stress tests build their own.
 */
package scheduler2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class Scheduler2Test {

    /**
     * A task whose run() waits until the test releases it or stop() is called.
     */
    static class Task extends SchedulerRunnable2 {
        /**
         * Tests read started.getCount() to see, without waiting, whether a task has begun; 1 means
         * not yet.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        volatile boolean stopCalled;

        @Override
        public void run() {
            started.countDown();
            try {
                // The result of await is ignored, so a task nobody releases still ends after 10
                // seconds and does not hold its thread forever.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // ends the task
            }
        }

        @Override
        public void stop() {
            stopCalled = true;
            // Opening release makes a blocked run() return at once, and stopCalled lets a test
            // tell whether the scheduler called stop(), which it does only for active tasks.
            release.countDown();
        }

        boolean started() throws InterruptedException {
            // Waits at most 5 seconds and returns false if run() was not entered, so assertTrue
            // fails instead of hanging.
            return started.await(5, TimeUnit.SECONDS);
        }
    }

    /**
     * A client that counts its allDone calls.
     */
    static class Client implements SchedulerClient {
        final AtomicInteger calls = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void allDone() {
            calls.incrementAndGet();
            // The latch opens only on the first call; calls keeps counting, so a second allDone
            // shows up as 2.
            done.countDown();
        }
    }

    private final Client client = new Client();
    /**
     * With a limit of one thread, only the first queued task is active after start.
     */
    private final Scheduler2 scheduler = new Scheduler2(client, 1);

    /**
     * Tasks are added in array order, so index order matches queue order.
     */
    private Task[] add(Scheduler2 s, int n) {
        Task[] tasks = new Task[n];
        for (int i = 0; i < n; i++) {
            tasks[i] = new Task();
            s.addTask(tasks[i]);
        }
        return tasks;
    }

    /** A task whose run() returns at once. */
    private static Task quick() {
        Task t = new Task();
        // Because release is already open, run() returns right after counting down started.
        t.release.countDown();
        return t;
    }

    @Test(timeout = 10000)
    public void runsAtMostMaxThreadsAndStartsQueuedTasksAsThreadsEnd() throws Exception {
        // With 2 threads, t[0] and t[1] run, and a count sum of 2 shows that neither t[2] nor t[3]
        // has started.
        scheduler.setMaxThreads(2);
        Task[] t = add(scheduler, 4);
        scheduler.start();
        assertTrue(t[0].started() && t[1].started());
        assertEquals(2, scheduler.getActive().size());
        assertEquals(2, t[2].started.getCount() + t[3].started.getCount());

        // Ending t[1] frees one thread, which goes to t[2] while t[3] keeps waiting; queued tasks
        // start in order as threads end.
        t[1].release.countDown();
        assertTrue(t[2].started());
        assertEquals(1, t[3].started.getCount());
        t[0].release.countDown();
        assertTrue(t[3].started());

        t[2].release.countDown();
        // Polls until t[2]'s thread is gone, so a thread is free and adding a task to a running
        // scheduler starts it directly.
        while (scheduler.getActive().size() > 1) {
            Thread.sleep(1);
        }
        Task late = new Task();
        scheduler.addTask(late);
        assertTrue(late.started());

        t[3].release.countDown();
        late.release.countDown();
        assertTrue(client.done.await(5, TimeUnit.SECONDS));
        // Gives a second allDone time to arrive before the count is checked.
        Thread.sleep(50);
        assertEquals(1, client.calls.get());
        assertFalse(scheduler.isRunning());
    }

    @Test(timeout = 10000)
    public void stopMovesActiveAndQueuedTasksToStopped() throws Exception {
        Task[] t = add(scheduler, 4);
        scheduler.start();
        assertTrue(t[0].started());

        // t[1] is still queued, so stop moves it to the stopped list without calling its stop();
        // the active t[0] does get stop(). Stopped tasks keep the order in which they were
        // stopped, and id -1 gives null.
        assertSame(t[1], scheduler.stop(t[1].getId()));
        assertFalse(t[1].stopCalled);
        assertSame(t[0], scheduler.stop(t[0].getId()));
        assertTrue(t[0].stopCalled);
        assertNull(scheduler.stop(-1));
        assertEquals(Arrays.asList(t[1], t[0]), scheduler.getStopped());

        // Once t[0] is stopped, t[2] gets the single thread; stopAll then stops t[2] and appends
        // the queued t[3] after it.
        assertTrue(t[2].started());
        scheduler.stopAll();
        assertTrue(t[2].stopCalled);
        assertEquals(Arrays.asList(t[1], t[0], t[2], t[3]), scheduler.getStopped());
        assertFalse(scheduler.isRunning());
    }

    @Test(timeout = 10000)
    public void removeFindsActiveQueuedAndStoppedTasks() throws Exception {
        Task[] t = add(scheduler, 3);
        scheduler.start();
        assertTrue(t[0].started());

        // Removing the active t[0] calls its stop() and hands its thread to t[1]. The 50 ms pause
        // would let t[2] start wrongly, and its count of 1 shows it still waits.
        assertSame(t[0], scheduler.remove(t[0].getId()));
        assertTrue(t[0].stopCalled);
        assertTrue(t[1].started());
        Thread.sleep(50);
        assertEquals(1, t[2].started.getCount());
        assertSame(t[2], scheduler.remove(t[2].getId()));
        Task kept = new Task();
        scheduler.addTaskStopped(kept);
        assertSame(kept, scheduler.remove(kept.getId()));
        assertNull(scheduler.remove(-1));
        assertEquals(Arrays.asList(t[1]), scheduler.getUnfinished());

        scheduler.addTaskStopped(kept);
        scheduler.addTask(new Task());
        // removeAll drops stopped and queued tasks as well as active ones.
        scheduler.removeAll();
        assertTrue(scheduler.getUnfinished().isEmpty());
    }

    @Test(timeout = 10000)
    public void addTaskStoppedKeepsTaskWithoutStartingIt() {
        Task a = new Task();
        Task b = new Task();
        // addTaskStopped returns the task's id, and start() with only stopped tasks starts
        // nothing.
        assertEquals(a.getId(), scheduler.addTaskStopped(a));
        scheduler.addTaskStopped(b);
        scheduler.start();
        assertTrue(scheduler.getActive().isEmpty());

        Collection<SchedulerRunnable2> copy = scheduler.getStopped();
        // getStopped hands out a copy, so clearing it leaves the scheduler's list as it was.
        copy.clear();
        assertEquals(Arrays.asList(a, b), scheduler.getStopped());
        assertSame(b, scheduler.getStoppedById(b.getId()));
        assertNull(scheduler.getStoppedById(-1));
    }

    @Test(timeout = 10000)
    public void stoppedAndActiveTasksAreQueuedAgain() throws Exception {
        Task[] t = add(scheduler, 1);
        Task a = new Task();
        Task b = new Task();
        Task c = new Task();
        scheduler.addTaskStopped(a);
        scheduler.addTaskStopped(b);
        scheduler.addTaskStopped(c);

        // getUnfinished lists active, then queued, then stopped tasks (see
        // reportsTheStateOfTasks). enqueueStopped puts c ahead of t[0], and a second call returns
        // null because c is no longer stopped.
        assertSame(c, scheduler.enqueueStopped(c.getId()));
        assertNull(scheduler.enqueueStopped(c.getId()));
        assertEquals(Arrays.asList(c, t[0], a, b), scheduler.getUnfinished());
        scheduler.enqueueAllStopped();
        // All stopped tasks go to the front of the queue in their stopped order, ahead of c and
        // t[0].
        assertEquals(Arrays.asList(a, b, c, t[0]), scheduler.getUnfinished());

        scheduler.start();
        assertTrue(a.started());
        // reEnqueue moves the active a to the end of the list without calling its stop().
        scheduler.reEnqueue(a.getId());
        assertFalse(a.stopCalled);
        assertEquals(Arrays.asList(b, c, t[0], a), scheduler.getUnfinished());
    }

    @Test(timeout = 10000)
    public void reportsTheStateOfTasks() throws Exception {
        Task[] t = add(scheduler, 2);
        Task s = new Task();
        scheduler.addTaskStopped(s);
        scheduler.start();

        // isRunning is true for the queued t[1] as well as the active t[0], and false for stopped
        // and unknown ids.
        assertTrue(scheduler.isRunning(t[0].getId()));
        assertTrue(scheduler.isRunning(t[1].getId()));
        assertFalse(scheduler.isRunning(s.getId()));
        assertFalse(scheduler.isRunning(-1));
        assertEquals(Arrays.asList(t[0]), scheduler.getActive());
        assertEquals(Arrays.asList(t[0], t[1], s), scheduler.getUnfinished());
    }

    @Test(timeout = 30000)
    public void startNeverThrowsWhenTasksEndAtOnce() throws Exception {
        // 300 rounds in which two tasks end at once race against start(); done must open every
        // round.
        for (int i = 0; i < 300; i++) {
            Client c = new Client();
            Scheduler2 s = new Scheduler2(c, 2);
            s.addTask(quick());
            s.addTask(quick());
            s.start();
            assertTrue(c.done.await(5, TimeUnit.SECONDS));
        }
    }

    @Test(timeout = 30000)
    public void pollingGetUnfinishedWhileTasksEndDoesNotDeadlock() throws Exception {
        Scheduler2 s = new Scheduler2(client, 4);
        for (int i = 0; i < 1000; i++) {
            s.addTask(quick());
        }
        s.start();
        // Calls getUnfinished nonstop while four threads finish 1000 tasks; a deadlock would hit
        // the test timeout.
        while (client.done.getCount() > 0) {
            s.getUnfinished();
        }
    }

    @Test(timeout = 30000)
    public void stopAllRightAfterStartDoesNotDeadlock() {
        for (int i = 0; i < 1000; i++) {
            Scheduler2 s = new Scheduler2(client, 2);
            s.addTask(quick());
            s.addTask(quick());
            s.addTask(quick());
            s.start();
            // stopAll runs while the quick tasks may still be ending; only the timeout checks this
            // test.
            s.stopAll();
        }
    }

    @Test(timeout = 30000)
    public void getUnfinishedWhileStoppedListChangesDoesNotThrow() throws Exception {
        final Scheduler2 s = new Scheduler2(client, 2);
        for (int i = 0; i < 200; i++) {
            s.addTaskStopped(new Task());
        }
        // A second thread keeps adding and removing stopped tasks while getUnfinished is read
        // 20000 times; any exception from the changing list fails the test. interrupt ends that
        // loop, and join waits for it.
        Thread other = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                Task t = new Task();
                s.addTaskStopped(t);
                s.remove(t.getId());
            }
        });
        other.start();
        try {
            for (int i = 0; i < 20000; i++) {
                s.getUnfinished();
            }
        } finally {
            other.interrupt();
            other.join();
        }
    }

    @Test(timeout = 30000)
    public void countOfRunningThreadsStaysRightAfterManyTasksEnd() throws Exception {
        for (int round = 0; round < 20; round++) {
            Scheduler2 s = new Scheduler2(client, 4);
            // This task is never released, so it stays active. After 300 quick tasks have ended, 4
            // new ones must give exactly 4 active (the blocker plus three), showing the thread
            // count was kept right; stopAll then ends the blocked tasks.
            s.addTask(new Task());
            for (int i = 0; i < 300; i++) {
                s.addTask(quick());
            }
            s.start();
            while (s.getUnfinished().size() > 1) {
                Thread.sleep(1);
            }
            add(s, 4);
            assertEquals(4, s.getActive().size());
            s.stopAll();
        }
    }
}
