package scheduler2;

/**
 * allDone is called on a scheduler worker thread, or on the thread calling remove.
 */
public interface SchedulerClient {
	/**
	 * Callback if all queues are empty and the scheduler stopped.
	 */
	public void allDone();

}
