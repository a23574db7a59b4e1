package jp.ac.tokushima_u.db.t73;

import java.sql.SQLException;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;

/**
 * A control of the daemon: a command and its arguments in one text.
 */
public class T73Control {
	static final PgRDB.Column c_id = new PgRDB.Column("c_id", "serial");
	static final PgRDB.Column c_control = new PgRDB.Column("c_control");
	static final PgRDB.Column[] COLUMNS = { c_id, c_control };

	private final PgRDB.Table table;
	private final String id, control;
	private final String[] words;

	private T73Control(PgRDB.Table table, String[] row){
		this.table = table;
		id = row[0];
		control = (row[1] == null) ? "" : row[1];
		words = control.trim().split("\\s+");
	}

	/** @return the oldest control of the table, or null */
	public static T73Control getOldestControl(String table){
		try{
			PgRDB.Table t = new PgRDB.Table(table);
			List<String[]> rows = T73.t73rdb_cluster.select(t, new PgRDB.Where(), COLUMNS);
			return rows.isEmpty() ? null : new T73Control(t, rows.get(0));
		}catch(SQLException ex){
			System.err.println(ex);
			return null;
		}
	}

	/** Deletes every control of the table. */
	public static void clearAll(String table) throws SQLException {
		T73.t73rdb_cluster.deleteFrom(new PgRDB.Table(table), new PgRDB.Where());
	}

	public String getControl(){ return control; }

	/** @return the first word */
	public String getCommand(){ return words[0]; }

	/** @return the i-th word after the command, or "" */
	public String getArgument(int i){ return (i + 1 < words.length) ? words[i + 1] : ""; }

	/** Deletes this control from its table. */
	public void delete(){
		try{
			T73.t73rdb_cluster.deleteFrom(table, new PgRDB.Where(c_id.eq(Integer.valueOf(id))));
		}catch(SQLException ex){
			System.err.println(ex);
		}
	}
}
