/*
 * Keeps a table in the RDB with one row per archived file: its realm ID, path, size and
 * modification time. It also writes the archive's top index page. start must be called first
 * because every other instance method uses the connection it opens. update replaces a subtree's
 * rows, sweep drops rows whose file has gone, and exportIndex dumps each realm's rows to a
 * tab-separated text file. makeIndexPages is static and skips a write when the page text matches
 * the last one written.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;

/**
 * The content index of the archive's files, and the archive's index page.
 */
public class IndexMaker {
	private final PgRDB.Table table = new PgRDB.Table("type73_index");
	private final PgRDB.Column c_realm = new PgRDB.Column("c_realm");
	private final PgRDB.Column c_path = new PgRDB.Column("c_path");
	private final PgRDB.Column c_size = new PgRDB.Column("c_size");
	private final PgRDB.Column c_mtime = new PgRDB.Column("c_mtime");
	/**
	 * Set by start, and closed by terminate.
	 */
	private T73RDB rdb;

	/** Opens the RDB and creates the content index when missing. */
	public void start(String rdbURL) throws SQLException {
		rdb = new T73RDB(rdbURL);
		rdb.open();
		// c_path comes first, so it is the table's first column.
		rdb.createTableIfMissing(table, c_path, c_realm, c_size, c_mtime);
	}

	public void terminate() throws SQLException {
		rdb.close();
	}

	/** Takes the path and all below it out of the index and puts in the files. */
	void update(T73Realm realm, T73File f, List<T73File> files){
		try{
			// Reads all of the realm's paths and deletes those at or below f. For f "/div1/a", the
			// row "/div1/a/x" is deleted and "/div1/ab" is kept, because isBelow matches a
			// trailing slash.
			for(String[] row : rdb.select(table, new PgRDB.Where(c_realm.eq(realm.getID())), c_path)){
				if(new T73File(row[0]).isBelow(f)) rdb.deleteFrom(table, new PgRDB.Where(c_path.eq(row[0])));
			}
			for(T73File file : files){
				// Size is in bytes and mtime is the File.lastModified value in milliseconds, both
				// stored as text.
				rdb.insert(table, c_path.createValue(file.getPath()), c_realm.createValue(realm.getID()),
					c_size.createValue(Long.toString(file.getFile().length())), c_mtime.createValue(Long.toString(file.getFile().lastModified())));
			}
		}catch(SQLException ex){
			// An SQL error is printed and the remaining deletes and inserts are skipped.
			System.err.println("IndexMaker: " + ex);
		}
	}

	/** @return true if the realm's file is in the index */
	boolean contains(T73Realm realm, T73File f){
		try{
			return !rdb.select(table, new PgRDB.Where(c_realm.eq(realm.getID()), c_path.eq(f.getPath())), c_path).isEmpty();
		}catch(SQLException ex){
			System.err.println("IndexMaker: " + ex);
			// An error reads as not contained.
			return false;
		}
	}

	/** Drops the rows whose file is gone. */
	public void sweep(){
		try{
			for(String[] row : rdb.select(table, new PgRDB.Where(), c_path)){
				// A path whose file no longer exists on disk under UnixData loses its row.
				if(!new T73File(row[0]).getFile().exists()) rdb.deleteFrom(table, new PgRDB.Where(c_path.eq(row[0])));
			}
		}catch(SQLException ex){
			System.err.println("IndexMaker: " + ex);
		}
	}

	/** Writes (dir)/(realm ID).txt of every realm: a line of path, size and mtime a file. */
	public void exportIndex(File dir, T73Manager manager){
		// Realms are written in this order: normal divisions, then personnel, then the common
		// division.
		List<T73Realm> realms = new ArrayList<>(manager.getNormalDivisions());
		realms.addAll(manager.getPersonnels());
		realms.add(manager.getCommonDivision());
		dir.mkdirs();
		for(T73Realm r : realms){
			try(PrintWriter out = new PrintWriter(new File(dir, r.getID() + ".txt"), StandardCharsets.UTF_8)){
				for(String[] row : rdb.select(table, new PgRDB.Where(c_realm.eq(r.getID())), c_path, c_size, c_mtime)){
					// Each line is path, size and mtime, separated by tabs.
					out.println(String.join("\t", row));
				}
			}catch(SQLException | IOException ex){
				// A failure is printed for that realm only, and the remaining realms are still
				// written.
				System.err.println("IndexMaker: " + ex);
			}
		}
	}

	/**
	 * Shared by all callers and guarded by the class lock, so two concurrent calls cannot both
	 * compare against a stale page.
	 */
	private static String lastPage = null;

	/** Writes the archive's /index.html when forced or when its text differs from the last one written. */
	public static synchronized void makeIndexPages(T73Manager manager, boolean force){
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Type73</title></head><body>\n<h2>部局</h2><ul>\n");
		for(T73Division d : manager.getHierarchicalDivisions()) page.append(link(d.getFolder(), d.getName()));
		page.append("</ul><h2>個人</h2><ul>\n");
		for(T73Personnel p : manager.getPersonnels()) page.append(link(p.getFolder(), p.getName()));
		page.append("</ul><h2>指定フォルダ</h2><ul>\n");
		for(DesignatedFolder f : manager.getDesignatedFolders()) page.append(link(f.getFolder(), f.getName()));
		page.append("</ul></body></html>\n");
		// When nothing changed and force is false, the file is left untouched.
		if(!force && page.toString().equals(lastPage)) return;
		// Writes /index.html, which resolves to a file under UnixData.
		try(PrintWriter out = new PrintWriter(T73File.GlobalConfigDir.concatenate("index.html").getFile(), StandardCharsets.UTF_8)){
			out.print(page);
			lastPage = page.toString();
		}catch(IOException ex){
			System.err.println("makeIndexPages: " + ex);
		}
	}

	private static String link(T73File folder, String name){
		// For the folder "/div1", the link is "./div1/", relative to the page at the archive root.
		return "<li><a href=\"." + folder.getPath() + "/\">" + name + "</a></li>\n";
	}
}
