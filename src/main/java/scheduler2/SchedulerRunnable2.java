package scheduler2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task for the <i>Scheduler2</i>. A subclass does its work in <i>run()</i>, which the scheduler
 * calls on a thread of its own, and ends that work when <i>stop()</i> is called.<br/>
 * Every task gets its own id on creation. The id is used for several actions of the scheduler,
 * see <i>Scheduler2</i>.
 */
public abstract class SchedulerRunnable2 implements Runnable {

    /**
     * Counter handing out the ids, shared by all tasks.
     */
    private static final AtomicInteger idCounter = new AtomicInteger();

    /**
     * The id of this task, unique among all tasks.
     */
    protected final int id = idCounter.incrementAndGet();

    /**
     * Returns the id of this task.
     * @return the id of this task.
     */
    public int getId() {
        // Ids start at 1 and rise in order of creation across all subclasses. The atomic counter
        // keeps them unique even when tasks are created on several threads.
        return id;
    }

    /**
     * Called by the scheduler when this task is stopped or removed while it is active.
     * It must make <i>run()</i> end.
     */
    public abstract void stop();
}
