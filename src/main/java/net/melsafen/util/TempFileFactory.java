/*
 * Holds one process-wide factory for temporary files in one directory; getInstance builds it on
 * the first call and ignores the directory argument on later calls. Each getFile call creates a
 * file with prefix "tmp", marks it for deletion at JVM exit and records it. clearCache deletes the
 * recorded files, while clearDir deletes every tmp*.temp file in the directory, whether recorded
 * or not.
 */
package net.melsafen.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TempFileFactory {
	private static TempFileFactory instance;
	private List<File> tempFiles = new ArrayList<File>();
	private File dir;

	private TempFileFactory(String dirStr) {
		this.dir = new File(dirStr);
	}

	public static TempFileFactory getInstance(String dirStr) {
		if (instance == null)
			instance = new TempFileFactory(dirStr);
		return instance;
	}

	public void clearCache() {
		for (File f : tempFiles) {
			if (f.exists())
				f.delete();
		}
	}

	public void clearDir() {
		File[] dirList = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.startsWith("tmp") && name.endsWith(".temp"));
			}
		});
		if (dirList != null) {
			for (File f : dirList) {
				f.delete();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		clearDir();
		super.finalize();
	}

	public File getFile() {
		File f;
		try {
			f = File.createTempFile("tmp", ".temp", dir);
			f.deleteOnExit();
			tempFiles.add(f);
			return f;
		} catch (IOException e) {
		}
		// Returns null when creation throws IOException.
		return null;
	}

	/**
	 * With a suffix other than ".temp", clearDir never matches the file, so only clearCache or JVM
	 * exit removes it.
	 */
	public File getFile(String suffix) {
		File f;
		try {
			f = File.createTempFile("tmp", suffix, dir);
			f.deleteOnExit();
			tempFiles.add(f);
			return f;
		} catch (IOException e) {
		}
		return null;
	}

}
