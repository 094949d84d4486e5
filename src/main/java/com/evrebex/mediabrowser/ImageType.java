package com.evrebex.mediabrowser;

/**
 * What an image fetcher makes of a file.
 */
public enum ImageType {
	MEDIA_THUMBNAIL
}
