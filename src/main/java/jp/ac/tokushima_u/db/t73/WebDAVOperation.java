package jp.ac.tokushima_u.db.t73;

import java.io.PrintStream;
import java.sql.SQLException;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;

/**
 * An operation that the WebDAV server wrote to its table.
 */
public class WebDAVOperation {
	static final PgRDB.Column c_id = new PgRDB.Column("c_id", "serial");
	static final PgRDB.Column c_method = new PgRDB.Column("c_method");
	static final PgRDB.Column c_status = new PgRDB.Column("c_status");
	static final PgRDB.Column c_user = new PgRDB.Column("c_user");
	static final PgRDB.Column c_target = new PgRDB.Column("c_target");
	static final PgRDB.Column c_destination = new PgRDB.Column("c_destination");
	static final PgRDB.Column[] COLUMNS = { c_id, c_method, c_status, c_user, c_target, c_destination };

	private final PgRDB.Table table;
	private final String[] row;

	private WebDAVOperation(PgRDB.Table table, String[] row){
		this.table = table;
		this.row = row;
	}

	/** @return the oldest operation of the table, or null */
	public static WebDAVOperation getOldestOperation(String table){
		try{
			PgRDB.Table t = new PgRDB.Table(table);
			List<String[]> rows = T73.t73rdb_cluster.select(t, new PgRDB.Where(), COLUMNS);
			return rows.isEmpty() ? null : new WebDAVOperation(t, rows.get(0));
		}catch(SQLException ex){
			System.err.println(ex);
			return null;
		}
	}

	/** Deletes every operation of the table. */
	public static void clearAll(String table) throws SQLException {
		T73.t73rdb_cluster.deleteFrom(new PgRDB.Table(table), new PgRDB.Where());
	}

	public String getRequestCommand(){ return row[1]; }

	/** @return true if the status is 400 or over */
	public boolean isError(){
		try{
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
		out.println(T73.getTimeString() + " #" + row[0] + " " + row[1] + " " + row[2] + " " + row[3] + " " + row[4]
			+ ((row[5] == null) ? "" : " -> " + row[5]));
	}

	/** Deletes this operation from its table. */
	public void delete(){
		try{
			T73.t73rdb_cluster.deleteFrom(table, new PgRDB.Where(c_id.eq(Integer.valueOf(row[0]))));
		}catch(SQLException ex){
			System.err.println(ex);
		}
	}
}
