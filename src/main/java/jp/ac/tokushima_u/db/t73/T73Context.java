package jp.ac.tokushima_u.db.t73;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;

/**
 * The global context: UTLF documents cached in the RDB by their path.
 */
public class T73Context {
	private final PgRDB.Table table = new PgRDB.Table("type73_context");
	private final PgRDB.Column c_path = new PgRDB.Column("c_path");
	private final PgRDB.Column c_utlf = new PgRDB.Column("c_utlf");

	/** Creates the table when missing, after dropping it if drop. */
	public void createTable(boolean drop) throws SQLException {
		if(drop && T73.t73rdb_cluster.exists(table)) T73.t73rdb_cluster.dropTable(table);
		T73.createTable(table, c_path, c_utlf);
	}

	/** @return the document cached for the path, or null */
	public UTLF retrieveUTLF(T73File path) throws UTLFException, IOException {
		try{
			List<String[]> rows = T73.t73rdb_cluster.select(table, new PgRDB.Where(c_path.eq(path.getPath())), c_utlf);
			return rows.isEmpty() ? null : new UTLF(rows.get(0)[0]);
		}catch(SQLException ex){
			throw new IOException(ex);
		}
	}

	/** Caches the document for the path. */
	public void registerUTLF(T73File path, UTLF utlf) throws IOException {
		try{
			T73.t73rdb_cluster.deleteAndInsert(table, new PgRDB.Where(c_path.eq(path.getPath())),
				c_path.createValue(path.getPath()), c_utlf.createValue(utlf.toString()));
		}catch(SQLException ex){
			throw new IOException(ex);
		}
	}
}
