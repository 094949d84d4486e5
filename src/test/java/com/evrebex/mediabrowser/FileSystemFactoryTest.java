/*
 * Checks that file types come from extensions, and that scans are cached per path unless the scan
 * flag cuts them short.
 */
package com.evrebex.mediabrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemFactoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		// The flag and the cache are static, so each test resets them first.
		FileSystemFactory.setScanFlag(true);
		FileSystemFactory.clearAllCache();
	}

	@Test
	public void fileTypeComesFromTheExtensionInEitherCase() {
		assertEquals(FileType.VIDEO, FileUtils.getFileType(new File("a.MKV")));
		assertEquals(FileType.AUDIO, FileUtils.getFileType(new File("a.Mp3")));
		assertEquals(FileType.IMAGE, FileUtils.getFileType(new File("a.jpeg")));
		assertEquals(FileType.OTHER, FileUtils.getFileType(new File("a.mp3.txt")));
		assertEquals(FileType.OTHER, FileUtils.getFileType(new File("mp3")));
	}

	@Test
	public void scanIsCachedButNotWhenStopped() throws Exception {
		folder.newFile("a.mp4");
		FileNode first = scan();
		folder.newFile("b.mp4");
		// The cached tree is returned as it was, so b.mp4 does not show.
		assertSame(first, scan());

		FileSystemFactory.clearAllCache();
		FileSystemFactory.setScanFlag(false);
		// With the flag off the scan stops before its first entry and is not cached, so the next
		// scan sees both files.
		assertTrue(scan().getChildNodes().isEmpty());
		FileSystemFactory.setScanFlag(true);
		assertEquals(2, scan().getChildNodes().size());
	}

	private FileNode scan() {
		return FileSystemFactory.getFileSystemRootNode(folder.getRoot().getPath(), FileType.MEDIA);
	}
}
