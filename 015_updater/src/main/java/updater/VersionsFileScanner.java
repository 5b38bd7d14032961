/*
 * Finds the release archives in a folder, meaning those whose names start with Upiter8 and end
 * with .zip, and returns them either as plain names or as VersionFile objects.
 */
package updater;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class VersionsFileScanner {

	private static FilenameFilter get_file_filter() {
		return (dir, name) -> name.startsWith("Upiter8") && name.endsWith(".zip");
	}

	/**
	 * File.list returns null when the folder is not a directory or cannot be read, so callers
	 * create the folder first.
	 */
	static String[] get_all_version_files_names(File folder) {

		return folder.list(get_file_filter());

	}

	public static VersionFile[] get_all_version_files(File folder) {

		File[] files = folder.listFiles(get_file_filter());
		if (files == null) {
			return new VersionFile[0];
		}
		return Arrays.stream(files)
			.map(VersionFile::new).toArray(VersionFile[]::new);
	}
}
