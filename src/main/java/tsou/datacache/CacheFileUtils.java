/*
 * Resolves cache files under the root that init stores, and creates the folder on every path
 * lookup so a writer never finds the parent missing. Image files are named by the 32-digit
 * lowercase hex MD5 of their key. The space helpers report sizes in MB.
 */
package tsou.datacache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Where the caches live: the app's own cache folder, "image" for pictures (each file named by
 * the MD5 of its key) and "string" for the text caches.
 */
public class CacheFileUtils {
	private static File sRoot;

	/** Called by DataCacheManager with the app's context. */
	static void init(Context context) {
		sRoot = context.getCacheDir();
	}

	public static boolean isSDCardAvailable() {
		// False before init; otherwise true when the root already exists as a folder or can be
		// created.
		return sRoot != null && (sRoot.isDirectory() || sRoot.mkdirs());
	}

	/** null when the file is missing or is no picture. */
	public static Bitmap readLocalCacheImage(Context context, String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static String getCacheImageRootPath() {
		return folder("image").getAbsolutePath();
	}

	public static String getCacheImagePath(String key) {
		return new File(folder("image"), toMd5(key)).getAbsolutePath();
	}

	public static String getCacheStrPath(String cacheName) {
		return new File(folder("string"), cacheName).getAbsolutePath();
	}

	/** Free space of the cache folder, in MB. */
	public static int freeSpaceOnSd() {
		if (sRoot == null) {
			return 0;
		}
		// Converts bytes to whole MB, rounded down and capped at Integer.MAX_VALUE; for example,
		// 5,767,168 free bytes give 5.
		return (int) Math.min(Integer.MAX_VALUE, sRoot.getUsableSpace() / (1024 * 1024));
	}

	public static float getFileSizeForMB(long size) {
		// For example, 1,572,864 bytes give 1.5.
		return size / (1024f * 1024f);
	}

	public static boolean deleteLocalCacheImage(File file) {
		return file.delete();
	}

	private static File folder(String name) {
		File folder = new File(sRoot, name);
		folder.mkdirs();
		return folder;
	}

	private static String toMd5(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking turns each byte into a value from 0 to 255, so it always prints as
				// exactly two digits.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
