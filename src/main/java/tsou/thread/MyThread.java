/*
 * Holds one shared, mutable helpStr in an eagerly created singleton that any caller may read or
 * write.
 */
package tsou.thread;

/**
 * One instance for the whole app: carries the help page's title from the settings screen to
 * HelpWebActivity.
 */
public class MyThread {
	private static final MyThread sMyThread = new MyThread();

	public String helpStr;

	public static MyThread getMyThread() {
		return sMyThread;
	}
}
