package com.evrebex.mediabrowser;

import java.io.File;
import java.util.ArrayList;

/**
 * One file or folder of a scanned tree.
 */
public class FileNode {

	private final File mFile;
	private final FileNode mParentNode;
	// Fixed at scan time, so a file deleted since still counts as a file.
	private final boolean mLeafNode;
	private final ArrayList<FileNode> mChildNodes = new ArrayList<FileNode>();

	public FileNode(File file, FileNode parentNode) {
		mFile = file;
		mParentNode = parentNode;
		mLeafNode = !file.isDirectory();
	}

	public File getFile() {
		return mFile;
	}

	public String getFilePath() {
		return mFile.getPath();
	}

	public String getNodeName() {
		return mFile.getName();
	}

	public FileNode getParentNode() {
		return mParentNode;
	}

	public ArrayList<FileNode> getChildNodes() {
		return mChildNodes;
	}

	public boolean isLeafNode() {
		return mLeafNode;
	}

	public boolean isRootNode() {
		return mParentNode == null;
	}
}
