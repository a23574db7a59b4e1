/*
 * Caches UTLF documents as text in a table of the cluster RDB, one row per archive path. It goes
 * through T73.t73rdb_cluster, so T73.initialize must have opened that connection first. loadSheet
 * either uses a cached document or loads the global spreadsheet and caches it; registerUTLF
 * replaces the row for a path; retrieveUTLF parses the row back. SQL errors are turned into
 * IOExceptions for callers.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UObject;

/**
 * The global context: UTLF documents cached in the RDB by their path.
 */
public class T73Context {
	private final PgRDB.Table table = new PgRDB.Table("type73_context");
	private final PgRDB.Column c_path = new PgRDB.Column("c_path");
	private final PgRDB.Column c_utlf = new PgRDB.Column("c_utlf");

	/** Creates the table when missing, after dropping it if drop. */
	public void createTable(boolean drop) throws SQLException {
		// Drops the table only when asked and when it exists, then always ensures it is there.
		if(drop && T73.t73rdb_cluster.exists(table)) T73.t73rdb_cluster.dropTable(table);
		T73.t73rdb_cluster.createTableIfMissing(table, c_path, c_utlf);
	}

	/** @return the document cached for the path, or null */
	public UTLF retrieveUTLF(T73File path) throws UTLFException, IOException {
		try{
			List<String[]> rows = T73.t73rdb_cluster.select(table, new PgRDB.Where(c_path.eq(path.getPath())), c_utlf);
			// Only the first row is used; the stored text is parsed from its UTF-8 bytes.
			return rows.isEmpty() ? null : new UTLF(new ByteArrayInputStream(rows.get(0)[0].getBytes(StandardCharsets.UTF_8)));
		}catch(SQLException ex){
			throw new IOException(ex);
		}
	}

	/**
	 * @return the rows but the header of the sheet of the cached document, else of the global .xls
	 * (which is then cached), or null when there is neither
	 */
	List<List<String>> loadSheet(String xls, String cache, String sheet, UTLF cached) throws IOException {
		UTLF u = cached;
		if(u == null){
			// With no cached document, the spreadsheet is loaded from the archive root and cached
			// under the cache path. T73Group, for example, uses "@group.xls" cached as
			// ".group.utlf".
			u = T73Workbook.load(T73File.GlobalConfigDir.concatenate(xls));
			if(u != null) registerUTLF(T73File.GlobalConfigDir.concatenate(cache), u);
		}
		UObject o = (u == null || u.getContentDict() == null) ? null : u.getContentDict().getObject(sheet);
		if(o == null) return null;
		List<List<String>> rows = new ArrayList<>();
		// Starts at 1 to skip the header row.
		for(int i = 1; i < o.asArray().size(); i++) rows.add(o.asArray().get(i).asArray().getTexts());
		return rows;
	}

	/** Caches the document for the path. */
	public void registerUTLF(T73File path, UTLF utlf) throws IOException {
		try{
			// Deletes then inserts, which keeps a single row per path.
			T73.t73rdb_cluster.deleteAndInsert(table, new PgRDB.Where(c_path.eq(path.getPath())),
				c_path.createValue(path.getPath()), c_utlf.createValue(utlf.toString()));
		}catch(SQLException ex){
			throw new IOException(ex);
		}
	}
}
