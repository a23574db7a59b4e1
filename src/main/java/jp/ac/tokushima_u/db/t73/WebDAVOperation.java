/*
 * Wraps one row of a WebDAV log table read through the RDB cluster: callers take the oldest row,
 * read its method, status, user and paths, and delete it by ID.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.PrintStream;
import java.sql.SQLException;

import jp.ac.tokushima_u.db.common.PgRDB;

/**
 * An operation that the WebDAV server wrote to its table.
 */
public class WebDAVOperation {
	/**
	 * This order fixes the indices used below: 0 ID, 1 method, 2 status, 3 user, 4 target, 5
	 * destination.
	 */
	static final PgRDB.Column[] COLUMNS = { T73RDB.c_id, new PgRDB.Column("c_method"), new PgRDB.Column("c_status"),
		new PgRDB.Column("c_user"), new PgRDB.Column("c_target"), new PgRDB.Column("c_destination") };

	private final String table;
	private final String[] row;

	private WebDAVOperation(String table, String[] row){
		this.table = table;
		this.row = row;
	}

	/** @return the oldest operation of the table, or null */
	public static WebDAVOperation getOldestOperation(String table){
		String[] row = T73.t73rdb_cluster.oldest(table, COLUMNS);
		return (row == null) ? null : new WebDAVOperation(table, row);
	}

	/** Deletes every operation of the table. */
	public static void clearAll(String table) throws SQLException {
		T73.t73rdb_cluster.deleteFrom(new PgRDB.Table(table), new PgRDB.Where());
	}

	public String getRequestCommand(){ return row[1]; }

	/** @return true if the status is 400 or over */
	public boolean isError(){
		try{
			// A status that is null or not a number counts as no error: "404" gives true, while
			// "201" or "" give false.
			return Integer.parseInt(row[2].trim()) >= 400;
		}catch(RuntimeException ex){
			return false;
		}
	}

	public String getUser(){ return row[3]; }
	public T73File getTarget(){ return new T73File(row[4]); }
	public T73File getDestination(){ return new T73File(row[5]); }

	/** Prints the operation in one line. */
	public void print(PrintStream out){
		// String.join writes a null cell as "null", and only a trailing one, the missing
		// destination, is removed, so "7 PUT 201 u /a null" prints as "#7 PUT 201 u /a".
		out.println(T73.getTimeString() + " #" + String.join(" ", row).replaceFirst(" null$", ""));
	}

	/** Deletes this operation from its table. */
	public void delete(){
		// Deletes by the ID in cell 0.
		T73.t73rdb_cluster.delete(table, row[0]);
	}
}
