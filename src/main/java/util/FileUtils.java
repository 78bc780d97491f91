/*
 * Joins two path parts with the platform separator, and creates a directory chain only when the
 * path does not exist yet.
 */
package util;

import java.io.File;

public final class FileUtils {

	public static String join(String a, String b) {
		return a + File.separator + b;
	}

	public static boolean ensureDir(String pathname) {
		File file = new File(pathname);
		if (file.exists()) return true;
		return file.mkdirs();
	}
}
