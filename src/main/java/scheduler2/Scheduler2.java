package scheduler2;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The Scheduler2 class can take a concurrent task which is defined by a <i>SchedulerRunnable2</i> object and
 * a maximum of threads. Several threads will be started accordingly.<br/>
 * If one of the threads is finished, it is removed from the active list and the next queued task is started.<br/><br/>
 * 
 * A  <i>SchedulerRunnable2</i> object gets an id via <i>getId()</i>. This id is used for several actions.
 * There are three different possibilities for a task in the scheduler:
 * <li>The task is <i>active</i>. This means that it runs inside its own thread. The status of
 * <i>active</i> threads can be rather frequently changed.</li>
 * <li>The task is <i>queued</i>. This means that it is in the waiting queue. It will be automatically started
 * after an active task terminates.</li>
 * <li>The task is <i>stopped</i>. This means that it will not run. The <i>stopped<i/> list can be used
 * to store a list of finished tasks. These tasks can also be queued later on again.</li>
 * 
 * <br/>
 * Tasks are added by adding them to the queued list (see <i>addTask(..)</i>).<br/>
 * There is also the possibility to add a task directly into the stopped list (see <i>addTaskStopped</i>).
 * This can be used to store already finished tasks.<br/>
 * Tasks can be searched by their id. Three search methods are provided corresponding to the three different
 * possibilities. <i>getActive(..)</i>, <i>getUnfinished(..)</i> and <i>getStoppedById(..)</i><br/>
 * A queued task can be removed from the queue with <i>remove(..)</i> or removed by setting it into the 
 * stopped state with <i>stop(..)</i><br/>
 * An active task can be removed with <i>remove(..)</i> or removed by setting it into the 
 * stopped state with <i>stop(..)</i><br/>
 * A stopped task can be removed from the stopped list by calling <i>remove(..)</i><br/>
 * A stopped task can be enqueued by <i>enqueueStopped(..)</i><br/>
 * All queued tasks can be stopped by <i>stopAll()</i><br/>
 * All stopped tasks can be enqueued by <i>enqueueAllStopped(..)</i><br/>
 * All tasks can be removed by <i>removeAll()</i>
 * 
 *
 */
public class Scheduler2 {

    /**
     * List containing the currently queued tasks
     */
    protected List<SchedulerRunnable2> queued;
    /**
     * List containing all stopped tasks
     */
    protected List<SchedulerRunnable2> stopped;

    /**
     * All active tasks, i.e. those threads that are currently running
     */
    protected Map<Integer, SchedulerRunnable2> active;

    /**
     * true if Scheduler2 is running, false if stopped.
     */
    protected volatile boolean running;

    /**
     * Maximum number of threads.
     */
    protected volatile int maxThreads;

    /**
     * Number of currently active threads.
     */
    protected volatile int threadCounter;

    /**
     * Client which will be notified when all tasks are done
     */
    protected SchedulerClient client;

    /**
     * Creates a new Scheduler2 and specifies its maximum number of threads.
     * 
     * @param client    the client which will be notified after exiting all threads.
     * @param maxThreads    the max. number of threads this Scheduler can use.
     */
    public Scheduler2(SchedulerClient client, int maxThreads) {
        // The lists and map are wrapped with Collections.synchronized*, so single calls lock
        // themselves. Iterating, or any check followed by an act, still needs an explicit
        // synchronized block on the same object, which the methods below use.
        this.client = client;
        this.queued = Collections.synchronizedList(new LinkedList<SchedulerRunnable2>());
        this.stopped = Collections.synchronizedList(new LinkedList<SchedulerRunnable2>());
        this.active = Collections.synchronizedMap(new HashMap<Integer, SchedulerRunnable2>());
        this.maxThreads = maxThreads;
    }

    /**
     * Sets the maximum number of threads this scheduler may use.
     * Note that the max thread limitation is only observed after
     * currently active threads have finished.
     * @param maxThreads
     */
    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * Starts the scheduling mechanism. After scheduling they are put into the <i>active</i> list.
     * This method must not be called twice.
     */
    public void start() {
        // set running to true
        running = true;

        System.out.println("start");
        // Lock order here is active, then queued, so that a worker thread that finishes meanwhile
        // cannot take a queued task between the size check and startTask.
        synchronized (this.active) {
            synchronized (this.queued) {
                //start up to maxThreads tasks as active tasks.
                int k = Math.min(queued.size(), maxThreads);
                // Only min(queued, maxThreads) tasks start here. For example, 5 queued with maxThreads 3
                // starts 3, and each later one starts when an earlier one finishes. running must already
                // be true, because startTask does nothing otherwise.
                for (int i = 0; i < k; i++) {
                    startTask();
                }
            }
        }
    }

    /**
     * Adds a task to the stopped list. The task is not started and not added 
     * to the execution queue. 
     * 
     * @param t the task to add. Must not be null
     * @return the id of the added task. The id can be used for performing 
     * further actions with this task.
     */
    public int addTaskStopped(SchedulerRunnable2 t) {
        // add the task to the stopped list. No start no enqueue
        synchronized(this.stopped) {
            stopped.add(t);
        }
        return t.getId();
    }

    /**
     * Adds a task to the execution queue. If the Scheduler is already running 
     * the task will be immediately started if possible. If all slots are  in use 
     * the task will be enqueued until a slot becomes free again.
     * 
     * @param t the task to add. Must not be null
     * @return the id of the added task. The id can be used for performing 
     * further actions with this task.
     */
    public int addTask(SchedulerRunnable2 t) {
        // add to queue and immediately start if possible
        // active is locked before queued, as startTask needs both.
        synchronized (this.active) {
            synchronized (this.queued) {
                queued.add(t);
                // startTask takes the head of the queue, not t, so with a backlog an older task starts
                // first. Holding the queued lock keeps the size check and remove(0) consistent with
                // this add.
                if (running && threadCounter < maxThreads) {
                    // start immediately
                    startTask();
                }
            }
        }
        return t.getId();
    }

    /**
     * Stops all active tasks and removes all entries from the execution queue.
     * The tasks are added to the stopped list.
     */
    public void stopAll() {
        synchronized (this.stopped) {
            synchronized (this.active) {
                // Cleared before anything moves, so worker threads that finish during this call
                // cannot start a queued task through startTask.
                this.running = false;
                // Lock order here is stopped, then active, then queued. Active tasks land in
                // stopped ahead of the queued ones, and queued tasks keep their queue order.
                for (Iterator<SchedulerRunnable2> it = this.active.values().iterator(); it.hasNext();) {
                    SchedulerRunnable2 t = it.next();
                    //stop the active threads
                    t.stop();
                    //add it to the list of stopped threads.
                    stopped.add(t);
                }
                //remove all active threads from list.
                this.active.clear();
            }
            synchronized (this.queued) {
                //move all entries from queued to stopped
                for (Iterator<SchedulerRunnable2> it = queued.iterator(); it.hasNext();) {
                    stopped.add(it.next());
                }
                // clear the queue;
                queued.clear();
            }
        }
    }
    
    /**
     * Removes the task with the specified id from the scheduler if it is present.
     * This method will search the <i>active</i> list at first, then the queued
     * list and then the stopped list.
     * If the task is found, it gets removed and returned to the caller.
     * If the task is not found, null is returned.<br>
     * If an active task is removed and the queue is not empty, the next queued task will be started.
     * 
     * 
     * 
     * @param id the id of the task to remove.
     * @return the SchedulerRunnable identified by the id or null, if this SchedulerRunnable 
     * could not be found.
     */
    public SchedulerRunnable2 remove(int id) {
        // Lock order: stopped, then active, then queued.
        synchronized (this.stopped) {
            synchronized (this.active) {
                SchedulerRunnable2 t = active.get(id);
                if (t != null) {
                    //thread has been active
                    //stop the thread
                    t.stop();
                    // stop() is called while the task is still in the map. The returned object is the
                    // one just removed.
                    SchedulerRunnable2 thread = active.remove(id);

                    //check queue and stoppedQueue.
                    synchronized (this.queued) {
                        //if queue is not empty there are still threads
                        if (!queued.isEmpty()) {
                            // The removed task's thread still counts until it ends, and then starts the
                            // head of the queue itself. Only a slot that is free already is used here.
                            if (threadCounter < maxThreads) {
                                startTask();
                            }
                        } else {
                            synchronized (this.stopped) {
                                // allDone fires only when the stopped list is empty as well, so
                                // nothing is reported while stopped tasks are kept.
                                if (this.active.isEmpty() && this.stopped.isEmpty()) {
                                    //set running to false
                                    running = false;
                                    client.allDone();
                                }
                            }
                        }
                    }
                    return thread;
                } else {
                    //if not in active then try queue.
                    synchronized (this.queued) {
                        //thread has not been started
                        for (Iterator<SchedulerRunnable2> it = queued.iterator(); it.hasNext();) {
                            SchedulerRunnable2 thread = it.next();
                            if (thread.id == id) {
                                //remove the thread with the passed id from list.
                                queued.remove(thread);
                                return thread;
                            }
                        }
                    }
                    // try the stopped list
                    synchronized (this.stopped) {
                        for (Iterator<SchedulerRunnable2> iter = stopped.iterator(); iter.hasNext();) {
                            SchedulerRunnable2 thread = iter.next();
                            if (thread.id == id) {
                                // remove the thread with the given id from list.
                                stopped.remove(thread);
                                return thread;
                            }
                        }
                    }
                }
                return null;
            }
        }
    }

    /**
     * Removes all tasks from the scheduler by stopping all active tasks and clearing the queue
     * and the stopped list.
     */
    public void removeAll() {
        // stopAll moves every task into stopped, so clearing both lists afterwards leaves the
        // scheduler empty.
        stopAll();

        //clear queue
        queued.clear();
        stopped.clear();
    }

    /**
     * Stops the SchedulerRunnable2 with <code>id</code>. If the SchedulerRunnable2 is currently working,
     * the stop() operation is called on the corresponding threaded task.
     * The <code>id</code> is specified by the passed one.
     *
     * @param id the id of the Thread to stop.
     * @return the stopped SchedulerRunnable2 or null, if the SchedulerRunnable2 could not be found.
     */
    public SchedulerRunnable2 stop(int id) {
        // Lock order: stopped, then active, then queued.
        synchronized (this.stopped) {
            synchronized (this.active) {
                // Returns null when the id is not active, which sends the search to the queue.
                SchedulerRunnable2 t = active.remove(id);
                if (t != null) {
                    //thread has been active
                    //stop the thread
                    t.stop();

                    //set thread to be stopped
                    stopped.add(t);

                    // if there is no other active thread, running is finished.
                    if (this.active.isEmpty() && queued.isEmpty()) {
                        running = false;
                    }
                } else {
                    //if not in active then try queue.
                    synchronized (this.queued) {
                        //thread has not been started
                        for (Iterator<SchedulerRunnable2> it = queued.iterator(); it.hasNext();) {
                            SchedulerRunnable2 thread = it.next();
                            if (thread.id == id) {
                                //remove the thread with the passed id from list.
                                queued.remove(thread);
                                //add to stopped's list
                                synchronized (this.stopped) {
                                    stopped.add(thread);
                                }
                                t = thread;
                                // The break ends the loop before the iterator is touched again after
                                // the list changed.
                                break;
                            }
                        }
                    }
                }
                return t;
            }
        }
    }

    /**
     * Starts the first SchedulerRunnable2 of the queue. This is called when a thread has finished and
     * there are still some tasks left within the queue. This method is only for internal use.
     */
    protected void startTask() {
        // Precondition: queued must not be empty, or remove(0) throws IndexOutOfBoundsException.
        // Every caller checks the size first, holding the active and then the queued lock.
        if (running) {
            //running could be false after calling stop* methods.
            SchedulerRunnable2 thread = queued.remove(0);
            //put thread into the active map
            active.put(thread.id, thread);

            //increase number of active threads
            this.threadCounter++;

            // start the thread in a new SchedulerThread
            SchedulerThread sThread = new SchedulerThread(thread);
            sThread.start();  //sThread.start() will call the run method of the task
        }
    }

    /**
     * This helper class is used to encapsulate the execution of one
     * concrete task, i.e. one SchedulerRunnable2 object for a certain scheduler.
     *
     */
    protected class SchedulerThread extends Thread {

        /**
         * The task runs on this thread; the scheduler tracks the task object, not the thread.
         */
        private SchedulerRunnable2 concreteTask;

        /**
         * Constructor.
         * @param concreteRunnable the task that should be executed.
         */
        public SchedulerThread(SchedulerRunnable2 concreteRunnable) {
            concreteTask = concreteRunnable;
        }

        /**
         * Return the task that this SchedulerThread executes.
         * @return the concrete task.
         */
        public SchedulerRunnable2 getConcreteTask() {
            return concreteTask;
        }

        /**
         * The run method. This is started by Thread.start().
         * It simply starts the specific tasks run method.
         */
        @Override
        public void run() {

            //start the task
            concreteTask.run();
            // Lock order: stopped, then active, then queued, as in stopAll.
            synchronized (stopped) {
                synchronized (active) {
                    //decrease the number of active tasks, cause this task has terminated.
                    // Under the active lock, like the increase in startTask, so no change is lost.
                    threadCounter--;
                    synchronized (active) {
                        //remove the thread from the activeList
                        active.remove(concreteTask.getId());
                    }
                    // The finished slot is handed to the next queued task. allDone is only called when no
                    // task is active, queued or stopped.
                    synchronized (queued) {
                        // start a new active thread by using list.get(0)
                        if (!queued.isEmpty()) {
                            startTask();
                        } else {
                            // queued is empty.
                            synchronized (active) {
                                //check if this is the last thread
                                synchronized (stopped) {
                                    if (active.isEmpty() && stopped.isEmpty()) {
                                        running = false;
                                        client.allDone();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the running flag of this Scheduler.
     * @return true, if the Scheduler is still running, false if all threads have terminated.
     */
    public boolean isRunning() {
        //highjack synchronize on active
        synchronized (active) {
            // running is read while holding the active lock, the same lock remove and stop hold
            // when they reset it.
            return running;
        }
    }

    /**
     * Returns all currently active Tasks.
     * @return a list with all active Tasks. An empty Tasks will be returned if no tasks are active.
     */
    public Collection<SchedulerRunnable2> getActive() {
        synchronized (active) {
            // values() is a live view of the synchronized map and must be iterated under its lock.
            // The returned copy can be used without locking.
            Collection<SchedulerRunnable2> threads = this.active.values();
            List<SchedulerRunnable2> list = new LinkedList<SchedulerRunnable2>();
            for (Iterator<SchedulerRunnable2> it = threads.iterator(); it.hasNext();) {
                SchedulerRunnable2 t = it.next();
                list.add(t);
            }
            return list;
        }
    }

    /**
     * Returns all Tasks that are currently not finished. This includes active,
     * queued and stopped tasks.
     * @return a list with currently active, queued or stopped tasks. An empty list will
     * be returned if there are no such tasks.
     */
    public Collection<SchedulerRunnable2> getUnfinished() {
        // Lock order: stopped, then active, then queued.
        synchronized (this.stopped) {
            synchronized (this.active) {
                // Order of the result: active tasks, then queued, then stopped.
                Collection<SchedulerRunnable2> threads = active.values();
                List<SchedulerRunnable2> list = new LinkedList<SchedulerRunnable2>();
                for (Iterator<SchedulerRunnable2> it = threads.iterator(); it.hasNext();) {
                    SchedulerRunnable2 t = it.next();
                    list.add(t);
                }
                synchronized (this.queued) {
                    for (Iterator<SchedulerRunnable2> it = this.queued.iterator(); it.hasNext();) {
                        list.add(it.next());
                    }
                }

                // also add the stopped elements
                synchronized (this.stopped) {
                    for (Iterator<SchedulerRunnable2> it = this.stopped.iterator(); it.hasNext();) {
                        list.add(it.next());
                    }
                }
                return list;
            }
        }
    }

    /**
     * Tests if one Task with given id is still running or wait in the queue.
     * @param id the id of the Task that should be tested.
     * @return true, if the Task with the given id is running or enqueued, 
     * false if the id not a Task with this id exists or the corresponding 
     * task is already finished.
     */
    public boolean isRunning(int id) {
        //search in active task. if found, then return true, if not found then search in queue

        synchronized (this.active) {
            // Only active and queued tasks count. A task in the stopped list gives false.
            if (active.containsKey(id)) {
                return true;
            }

            synchronized (this.queued) {
                //search in queue, if found, return true, else return false cause the task can't be found
                for (Iterator<SchedulerRunnable2> it = queued.iterator(); it.hasNext();) {
                    SchedulerRunnable2 sr = it.next();
                    if (sr.getId() == id) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Enqueues the first element that has been found in the stopped list that matches
     * the given id.
     * @param id the id of the task.
     * @return the task that has been enqueued or null, if no such task
     * has been found.
     */
    public SchedulerRunnable2 enqueueStopped(int id) {
        synchronized (this.stopped) {
            Iterator<SchedulerRunnable2> it = this.stopped.iterator();
            SchedulerRunnable2 sr = null;
            while (it.hasNext()) {
                SchedulerRunnable2 task = it.next();
                if (task.getId() == id) {
                    synchronized (this.queued) {
                        // Inserted at the front, so it becomes the next task to start. No task is
                        // started here; it waits for a free slot through startTask.
                        queued.add(0, task);
                    }
                    // Removed through the iterator, which is the only way to remove during this
                    // loop without a ConcurrentModificationException.
                    it.remove();
                    sr = task;
                    break;
                }
            }
            return sr;
        }
    }

    /**
     * Enqueues all tasks that are currently in the stopped list.
     * The tasks are moved to the front of the queue in the
     * order they have been in the stopped list.
     */
    public void enqueueAllStopped() {
        synchronized (this.stopped) {
            synchronized (this.queued) {
                int i = 0;
                while (!this.stopped.isEmpty()) {
                    // The index grows by one each time, so stopped order is kept ahead of the
                    // existing queue. For example, stopped [A,B] and queued [C] give queued
                    // [A,B,C].
                    queued.add(i++, this.stopped.remove(0));
                }
            }
        }
    }

    /**
     * @param id
     * @return ONLY use for reading!
     */
    public SchedulerRunnable2 getStoppedById(int id) {
        synchronized (this.stopped) {
            Iterator<SchedulerRunnable2> it = this.stopped.iterator();
            SchedulerRunnable2 r;
            while (it.hasNext()) {
                r = it.next();
                // Returns the stored task itself, not a copy, so changes to it affect the
                // scheduler's entry.
                if (r.id == id) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Returns a list of all stopped tasks. Modifying the
     * list does not affect the stopped list of the Scheduler2
     * object.
     *
     * @return a list of stopped tasks.
     */
    public Collection<SchedulerRunnable2> getStopped() {
        List<SchedulerRunnable2> list = new LinkedList<SchedulerRunnable2>();
        // Copied under the lock, so the caller can iterate and modify the result freely.
        synchronized (this.stopped) {
            for (SchedulerRunnable2 r : this.stopped) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * Moves an active task back to the end of the queue.
     * @param id
     */
    public void reEnqueue(int id) {
        synchronized (this.active) {
            synchronized (this.queued) {
                if (this.active.containsKey(id)) {
                    // The task is appended to the end of the queue. Its stop() is not called here,
                    // and threadCounter is left unchanged.
                    queued.add(this.active.remove(id));
                }
            }
        }
    }
}
