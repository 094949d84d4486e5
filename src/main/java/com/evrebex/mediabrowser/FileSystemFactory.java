package com.evrebex.mediabrowser;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Scans folders into trees of FileNodes, cached per path.
 */
public class FileSystemFactory {

	private static final HashMap<String, FileNode> sRootNodes = new HashMap<String, FileNode>();
	private static volatile boolean sScanFlag = true;

	/**
	 * @return the tree under path of the files of the filter's type and the folders that hold such
	 *         files at any depth, in name order; a scan stopped by setScanFlag(false) is not cached
	 */
	public static synchronized FileNode getFileSystemRootNode(String path, FileType filter) {
		FileNode rootNode = sRootNodes.get(path);
		if (rootNode == null) {
			rootNode = new FileNode(new File(path), null);
			addChildNodes(rootNode, filter);
			if (sScanFlag) {
				sRootNodes.put(path, rootNode);
			}
		}
		return rootNode;
	}

	private static void addChildNodes(FileNode node, FileType filter) {
		File[] files = node.getFile().listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (!sScanFlag) {
				return;
			}
			FileNode childNode = new FileNode(file, node);
			if (file.isDirectory()) {
				addChildNodes(childNode, filter);
				if (childNode.getChildNodes().isEmpty()) {
					continue;
				}
			} else {
				FileType fileType = FileUtils.getFileType(file);
				if (filter == FileType.MEDIA ? fileType == FileType.OTHER : fileType != filter) {
					continue;
				}
			}
			node.getChildNodes().add(childNode);
		}
	}

	public static synchronized void clearAllCache() {
		sRootNodes.clear();
	}

	/**
	 * @param flag false stops a running scan
	 */
	public static void setScanFlag(boolean flag) {
		sScanFlag = flag;
	}
}
