/*
 * Wraps one row of a control table: its c_id and a command line of words separated by whitespace.
 * getOldestControl takes a row from the table, the caller reads its command and arguments, and
 * delete removes that row by its id once it has been handled.
 */
package jp.ac.tokushima_u.db.t73;

import java.sql.SQLException;

import jp.ac.tokushima_u.db.common.PgRDB;

/**
 * A control of the daemon: a command and its arguments in one text.
 */
public class T73Control {
	/**
	 * Also used by T73.initialize as the columns of the control table.
	 */
	static final PgRDB.Column[] COLUMNS = { T73RDB.c_id, new PgRDB.Column("c_control") };

	private final String table, id, control;
	private final String[] words;

	private T73Control(String table, String[] row){
		this.table = table;
		id = row[0];
		// A null control text becomes empty.
		control = (row[1] == null) ? "" : row[1];
		// An empty or blank text splits to [""], so getCommand returns "" and never fails.
		words = control.trim().split("\\s+");
	}

	/** @return the oldest control of the table, or null */
	public static T73Control getOldestControl(String table){
		String[] row = T73.t73rdb_cluster.oldest(table, COLUMNS);
		return (row == null) ? null : new T73Control(table, row);
	}

	/** Deletes every control of the table. */
	public static void clearAll(String table) throws SQLException {
		// Delegates to WebDAVOperation.clearAll with the same table name.
		WebDAVOperation.clearAll(table);
	}

	public String getControl(){ return control; }

	/** @return the first word */
	public String getCommand(){ return words[0]; }

	/** @return the i-th word after the command, or "" */
	public String getArgument(int i){ return (i + 1 < words.length) ? words[i + 1] : ""; }

	/** Deletes this control from its table. */
	public void delete(){
		T73.t73rdb_cluster.delete(table, id);
	}
}
