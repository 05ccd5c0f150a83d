import java.util.concurrent.CountDownLatch;

import scheduler2.Scheduler2;
import scheduler2.SchedulerClient;
import scheduler2.SchedulerRunnable2;

/**
 * Runs five small tasks, at most two at once, and waits until all of them are done.
 * Run it from the project's root with:
 * mvn -B -q package -DskipTests && java -cp target/classes examples/SchedulerExample.java
 */
public class SchedulerExample {

    /**
     * A task that works in a few short steps and ends soon after stop() is called.
     */
    static class StepTask extends SchedulerRunnable2 {
        /**
         * Volatile because stop() is called on another thread than run(), and the loop must see
         * the change.
         */
        private volatile boolean stopped;

        @Override
        public void run() {
            for (int step = 1; step <= 3 && !stopped; step++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the task at once, without printing "done".
                    return;
                }
                System.out.println("task " + getId() + ": step " + step);
            }
            System.out.println("task " + getId() + ": done");
        }

        @Override
        public void stop() {
            stopped = true;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        final CountDownLatch allDone = new CountDownLatch(1);
        SchedulerClient client = new SchedulerClient() {
            @Override
            public void allDone() {
                System.out.println("all tasks done");
                allDone.countDown();
            }
        };

        // At most two of the five tasks run at the same time.
        Scheduler2 scheduler = new Scheduler2(client, 2);
        for (int i = 0; i < 5; i++) {
            scheduler.addTask(new StepTask());
        }
        scheduler.start();
        // Blocks main until allDone() has been called once.
        allDone.await();
    }
}
