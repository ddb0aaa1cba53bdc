/*
 * Accepts names ending in the extension, with a dot added if absent, and, when includeDir is set,
 * every directory.
 */
package com.solrifen.emap.base.common;

import java.io.File;
import java.io.FilenameFilter;

class FileExtNameFilter implements FilenameFilter {

	private final String ext;
	private final boolean includeDir;

	public FileExtNameFilter(String ext, boolean includeDir) {
		this.ext = (ext.startsWith(".") ? ext : "." + ext);
		this.includeDir = includeDir;
	}

	@Override
	public boolean accept(File dir, String name) {
		if (this.includeDir) {
			File f = new File(dir, name);
			if (f.isDirectory()) {
				return true;
			}
		}
		return name.endsWith(this.ext);
	}

}
