/*
 * Tells a file's type from the text after its last dot, checked against fixed lists of video,
 * audio and image extensions; it never gives MEDIA.
 */
package com.evrebex.mediabrowser;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileUtils {

	private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "m4v", "mkv",
			"avi", "mov", "wmv", "flv", "3gp", "ts", "m2ts", "mpg", "mpeg", "vob", "rm", "rmvb", "webm");
	private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "wav", "aac", "m4a",
			"flac", "ogg", "wma", "ape", "amr", "mid");
	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png",
			"gif", "bmp", "webp");

	/**
	 * @return the type of the file, from its extension in either case
	 */
	public static FileType getFileType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Locale.US keeps lowercasing independent of the device language; "a.mp3.txt" yields "txt"
		// and a name with no dot yields "", both OTHER.
		String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
		if (VIDEO_EXTENSIONS.contains(extension)) {
			return FileType.VIDEO;
		} else if (AUDIO_EXTENSIONS.contains(extension)) {
			return FileType.AUDIO;
		} else if (IMAGE_EXTENSIONS.contains(extension)) {
			return FileType.IMAGE;
		}
		return FileType.OTHER;
	}
}
