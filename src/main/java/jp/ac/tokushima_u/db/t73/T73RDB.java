/*
 * Extends PgRDB with helpers for the daemon's tables: creating a table only when it is missing,
 * and taking or deleting single rows of queue tables by their serial c_id.
 */
package jp.ac.tokushima_u.db.t73;

import java.sql.SQLException;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;

/**
 * The daemon's connection to its RDB, with the queue tables that others write: rows by c_id.
 */
public class T73RDB extends PgRDB {
	/**
	 * Shared as the first column of T73Control.COLUMNS.
	 */
	static final PgRDB.Column c_id = new PgRDB.Column("c_id", "serial");

	public T73RDB(String url){ super(url); }

	/** Creates the table when missing. */
	void createTableIfMissing(PgRDB.Table table, PgRDB.Column... columns) throws SQLException {
		if(!exists(table)) createTable(table, columns);
	}

	/** @return the row of the lowest c_id in the table, or null; an error is printed */
	String[] oldest(String table, PgRDB.Column... columns){
		try{
			List<String[]> rows = select(new PgRDB.Table(table), new PgRDB.Where(), columns);
			// Takes the first row the select returns; an empty table gives null.
			return rows.isEmpty() ? null : rows.get(0);
		}catch(SQLException ex){
			System.err.println(ex);
			return null;
		}
	}

	/** Deletes the row of the c_id from the table; an error is printed. */
	void delete(String table, String id){
		try{
			// The id text must be an integer, as a serial c_id is.
			deleteFrom(new PgRDB.Table(table), new PgRDB.Where(c_id.eq(Integer.valueOf(id))));
		}catch(SQLException ex){
			System.err.println(ex);
		}
	}
}
