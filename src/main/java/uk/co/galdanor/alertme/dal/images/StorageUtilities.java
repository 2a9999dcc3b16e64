package uk.co.galdanor.alertme.dal.images;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

/**
 * Disk cache of camera recording thumbnails, one file per key (a recording id or a thumbnail URL)
 * in the app's cache directory.
 */
public class StorageUtilities {

	private static final String THUMBNAILS_DIR = "thumbnails";

	/**
	 * Deletes every cached thumbnail that belongs to none of the given recordings. A file is kept
	 * when its key is one of the names, or contains one, as the URL of a recording's thumbnail
	 * may.
	 */
	public static void cleanupCache(Set<String> namesToKeep, Context context) {
		File[] files = getCacheDir(context).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			boolean keep = false;
			for (String name : namesToKeep) {
				if (name != null && file.getName().contains(getFileName(name))) {
					keep = true;
					break;
				}
			}
			if (!keep) {
				file.delete();
			}
		}
	}

	static File getCacheDir(Context context) {
		File dir = new File(context.getCacheDir(), THUMBNAILS_DIR);
		dir.mkdirs();
		return dir;
	}

	/**
	 * Encodes the key character by character, so it is a valid file name and a name contained in
	 * a key is still contained in its file name.
	 */
	static String getFileName(String key) {
		try {
			return URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
