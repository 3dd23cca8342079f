/*
 * Base type for queued background work: TaskManager orders instances by mPriority, then mSequence,
 * and calls doTask on one of its worker threads.
 */
package tsou.task;

/**
 * A unit of background work for TaskManager. doTask runs on a worker thread, never on the UI
 * thread; results reach the screens through their Handlers.
 */
public abstract class Task {
	/** User-visible data: served first. */
	public static final int TASK_PRIORITY_HIGH = 10;
	public static final int TASK_PRIORITY_NORMAL = 5;

	/**
	 * Read by TaskManager's comparator; the larger value leaves the queue first.
	 */
	final int mPriority;
	/** Submission order, so tasks of one priority run first in, first out. */
	long mSequence;

	public Task(int priority) {
		mPriority = priority;
	}

	protected abstract void doTask();
}
