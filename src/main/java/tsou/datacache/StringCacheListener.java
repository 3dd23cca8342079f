/*
 * A single-method callback that CacheStringGetTask calls from doTask with the text it read.
 */
package tsou.datacache;

/**
 * Gets the text of a string cache; called once, on a task thread, with null when there is none.
 */
public interface StringCacheListener {
	void onFinish(String content);
}
