package com.evrebex.mediabrowser;

/**
 * The type of a file. MEDIA is the scan filter that takes VIDEO, AUDIO and IMAGE together; OTHER is
 * any other file.
 */
public enum FileType {
	VIDEO, AUDIO, IMAGE, MEDIA, OTHER
}
