package jp.ac.tokushima_u.db.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the general RDB library: a PostgreSQL connection over JDBC. Values always go as
 * parameters; names of tables and columns come from the program itself.
 */
public class PgRDB {
	/** A table by name. */
	public static class Table {
		final String name;
		public Table(String name){ this.name = name; }
	}

	/** A column: text unless an SQL type such as serial is given. */
	public static class Column {
		final String name, type;
		public Column(String name){ this(name, "text"); }
		public Column(String name, String type){ this.name = name; this.type = type; }
		/** @return the pair column = value, for a Where */
		public Value eq(Object value){ return new Value(this, value); }
		/** @return the pair column = value, for an insert */
		public Value createValue(Object value){ return new Value(this, value); }
	}

	/** A column and its value. */
	public static class Value {
		final Column column;
		final Object value;
		Value(Column column, Object value){ this.column = column; this.value = value; }
	}

	/** Pairs joined by AND; no pair matches every row. */
	public static class Where {
		final Value[] pairs;
		public Where(Value... pairs){ this.pairs = pairs; }
	}

	private final String url;
	private Connection connection;

	public PgRDB(String url){ this.url = url; }

	public synchronized void open() throws SQLException {
		connection = DriverManager.getConnection(url);
	}

	public synchronized void close() throws SQLException {
		connection.close();
	}

	public synchronized boolean exists(Table table) throws SQLException {
		return !query("select 1 from pg_tables where tablename = ?", new Column("tablename").eq(table.name)).isEmpty();
	}

	public synchronized void createTable(Table table, Column... columns) throws SQLException {
		List<String> defs = new ArrayList<>();
		for(Column c : columns) defs.add(c.name + " " + c.type);
		update("create table " + table.name + " (" + String.join(", ", defs) + ")");
	}

	public synchronized void dropTable(Table table) throws SQLException {
		update("drop table " + table.name);
	}

	public synchronized void insert(Table table, Value... values) throws SQLException {
		List<String> names = new ArrayList<>();
		for(Value v : values) names.add(v.column.name);
		update("insert into " + table.name + " (" + String.join(", ", names) + ") values (" + "?, ".repeat(values.length - 1) + "?)", values);
	}

	public synchronized void deleteFrom(Table table, Where where) throws SQLException {
		update("delete from " + table.name + sql(where), where.pairs);
	}

	/** Deletes the rows of where and inserts the values in one transaction. */
	public synchronized void deleteAndInsert(Table table, Where where, Value... values) throws SQLException {
		connection.setAutoCommit(false);
		try{
			deleteFrom(table, where);
			insert(table, values);
			connection.commit();
		}finally{
			connection.rollback();
			connection.setAutoCommit(true);
		}
	}

	/** @return the texts of the columns of each row that matches, ordered by the first column */
	public synchronized List<String[]> select(Table table, Where where, Column... columns) throws SQLException {
		List<String> names = new ArrayList<>();
		for(Column c : columns) names.add(c.name);
		return query("select " + String.join(", ", names) + " from " + table.name + sql(where) + " order by 1", where.pairs);
	}

	private static String sql(Where where){
		List<String> terms = new ArrayList<>();
		for(Value v : where.pairs) terms.add(v.column.name + " = ?");
		return terms.isEmpty() ? "" : " where " + String.join(" and ", terms);
	}

	private void update(String sql, Value... params) throws SQLException {
		try(PreparedStatement ps = prepare(sql, params)){
			ps.executeUpdate();
		}
	}

	private List<String[]> query(String sql, Value... params) throws SQLException {
		List<String[]> rows = new ArrayList<>();
		try(PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()){
			int n = rs.getMetaData().getColumnCount();
			while(rs.next()){
				String[] row = new String[n];
				for(int i = 0; i < n; i++) row[i] = rs.getString(i + 1);
				rows.add(row);
			}
		}
		return rows;
	}

	private PreparedStatement prepare(String sql, Value... params) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for(int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i].value);
		return ps;
	}
}
