/*
 * A plain pair that DatabaseManager.getAllCacheBitmap builds from each table row; its public
 * fields stay writable.
 */
package tsou.datacache;

/**
 * One cached image as the database records it: its key and the absolute path of its file.
 */
public class CacheFIleInfo {
	public String md5;
	public String path;

	public CacheFIleInfo(String md5, String path) {
		this.md5 = md5;
		this.path = path;
	}
}
