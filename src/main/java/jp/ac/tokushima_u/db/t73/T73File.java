/*
 * Represents a path in the archive as text, rooted at "/", and maps it to a file under UnixData.
 * Its equality and hash use the path text only, so equal paths can serve as map keys, as in
 * T73CommonDivision. The name, parent, concatenate and isBelow methods work on the text and never
 * touch the disk.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.File;
import java.util.Objects;

/**
 * A path in the archive, such as "/div1/a.txt".
 */
public class T73File {
	/** The folder of the archive on disk. */
	public static File UnixData;
	/** The archive's root: its @ files are global. */
	public static final T73File GlobalConfigDir = new T73File("/");

	private final String path;

	/** The empty path. */
	public T73File(){ this(""); }

	public T73File(String path){ this.path = path; }

	public String getPath(){ return path; }

	/** @return the last part of the path */
	public String getName(){ return path.substring(path.lastIndexOf('/') + 1); }

	/** @return the path of the folder that holds this, or null for the root and the empty path */
	public String getParent(){
		int i = path.lastIndexOf('/');
		if(i < 0 || path.equals("/")) return null;
		// For "/div1/a.txt" this gives "/div1", and for "/div1" it gives "/". A path without a
		// slash gives null.
		return (i == 0) ? "/" : path.substring(0, i);
	}

	/** @return the path of the name in this folder */
	public T73File concatenate(String name){
		// Adds a slash only when one is missing: "/" with "index.html" gives "/index.html".
		return new T73File(path.endsWith("/") ? path + name : path + "/" + name);
	}

	/** @return true if this is the path or below it */
	public boolean isBelow(T73File folder){
		// The trailing slash from concatenate("") keeps "/div10" from counting as below "/div1".
		// Every path starting with "/" counts as below "/".
		return path.equals(folder.path) || path.startsWith(folder.concatenate("").path);
	}

	/** @return the file on disk */
	public File getFile(){ return new File(UnixData, path); }

	@Override
	public boolean equals(Object o){
		return (o instanceof T73File) && Objects.equals(path, ((T73File)o).path);
	}

	@Override
	public int hashCode(){ return Objects.hashCode(path); }

	@Override
	public String toString(){ return path; }
}
