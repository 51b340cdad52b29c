package com.garlator.sdccore.utils.helpers;

import java.io.File;

/**
 * A file with its last-modified time, sorted oldest first.
 */
public class ComparableFilePair implements Comparable<ComparableFilePair> {

	public File f;
	public long t;

	public ComparableFilePair(File file) {
		f = file;
		t = file.lastModified();
	}

	@Override
	public int compareTo(ComparableFilePair other) {
		return Long.compare(t, other.t);
	}
}
