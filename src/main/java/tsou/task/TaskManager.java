/*
 * Runs Task objects on three daemon workers that all block on one shared priority queue. submit
 * stamps each task with a rising sequence number and enqueues it without blocking. Each worker
 * loops: it takes the head of the queue, runs doTask and logs and drops any Throwable. The
 * comparator reads mPriority and mSequence, so both must be set before the task is added.
 */
package tsou.task;

import android.util.Log;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs submitted tasks on a few background threads, higher priority first, then in submission
 * order. submit never waits, so a task may submit another.
 */
public class TaskManager {
	private static final String TAG = "TaskManager";

	/** Cache cleaning runs after everything else. */
	public static final int DELETE_BITMAP_CACHE_PRIORITY = 1;

	private static final int THREAD_COUNT = 3;

	/**
	 * Created lazily under the class lock, so the workers start on the first getInstance call.
	 */
	private static TaskManager sInstance;

	private final AtomicLong mSequence = new AtomicLong();
	private final PriorityBlockingQueue<Task> mQueue = new PriorityBlockingQueue<Task>(16,
			new Comparator<Task>() {
				@Override
				public int compare(Task a, Task b) {
					if (a.mPriority != b.mPriority) {
						// Descending priority: a task with 10 compares as smaller than one with 5,
						// so it is taken first.
						return a.mPriority > b.mPriority ? -1 : 1;
					}
					return Long.compare(a.mSequence, b.mSequence);
				}
			});

	public static synchronized TaskManager getInstance() {
		if (sInstance == null) {
			sInstance = new TaskManager();
		}
		return sInstance;
	}

	private TaskManager() {
		for (int i = 0; i < THREAD_COUNT; i++) {
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					work();
				}
			}, "TaskManager-" + i);
			worker.setDaemon(true);
			worker.start();
		}
	}

	public void submit(Task task) {
		// Stamped before add, because the queue places the task by this value as it is inserted.
		task.mSequence = mSequence.getAndIncrement();
		mQueue.add(task);
	}

	private void work() {
		while (true) {
			Task task;
			try {
				task = mQueue.take();
			} catch (InterruptedException e) {
				// An interrupt ends this worker for good; it is not replaced.
				return;
			}
			// One failing task must not stop the worker.
			try {
				task.doTask();
			} catch (Throwable e) {
				Log.e(TAG, "task failed: " + task.getClass().getName(), e);
			}
		}
	}
}
