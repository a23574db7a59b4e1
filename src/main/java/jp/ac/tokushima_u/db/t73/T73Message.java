/*
 * Queues messages about changes in an RDB table and mails them grouped by recipient. start must be
 * called before the other methods. dispatchMessage inserts a row; notifyMessages reads every row,
 * sends one mail per recipient and deletes only the rows of mails that were sent, so a failed mail
 * is retried on the next call.
 */
package jp.ac.tokushima_u.db.t73;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.common.PgRDB;

/**
 * Messages to users, kept in the RDB until they are mailed.
 */
public class T73Message {
	private final PgRDB.Table table = new PgRDB.Table("type73_message");
	/**
	 * A serial id, so each row can be deleted on its own after sending.
	 */
	private final PgRDB.Column c_id = new PgRDB.Column("c_id", "serial");
	private final PgRDB.Column c_recipient = new PgRDB.Column("c_recipient");
	private final PgRDB.Column c_path = new PgRDB.Column("c_path");
	private final PgRDB.Column c_operator = new PgRDB.Column("c_operator");
	private final PgRDB.Column c_comment = new PgRDB.Column("c_comment");
	private T73RDB rdb;

	/** Opens the RDB and creates the table of messages when missing. */
	public void start(String rdbURL) throws SQLException {
		rdb = new T73RDB(rdbURL);
		rdb.open();
		rdb.createTableIfMissing(table, c_id, c_recipient, c_path, c_operator, c_comment);
	}

	/** Keeps a message to the recipient of the operator's change of path. */
	public void dispatchMessage(T73User.UID recipient, T73File path, T73User.UID operator, String comment){
		try{
			rdb.insert(table, c_recipient.createValue(recipient.toString()), c_path.createValue(path.getPath()),
				c_operator.createValue(operator.toString()), c_comment.createValue(comment));
		}catch(SQLException ex){
			System.err.println("dispatchMessage: " + ex);
		}
	}

	/** Mails each recipient one message listing its messages, and deletes those sent. */
	public void notifyMessages(){
		try{
			Map<String, List<String[]>> byRecipient = new LinkedHashMap<>();
			for(String[] row : rdb.select(table, new PgRDB.Where(), c_id, c_recipient, c_path, c_operator, c_comment)){
				// Groups rows by recipient in the order they were read.
				byRecipient.computeIfAbsent(row[1], k -> new ArrayList<>()).add(row);
			}
			for(Map.Entry<String, List<String[]>> en : byRecipient.entrySet()){
				StringBuilder body = new StringBuilder();
				// Each message is a line of the form "path comment by operator"; two rows for one
				// user make one mail with two lines.
				for(String[] row : en.getValue()) body.append(row[2]).append(" ").append(row[4]).append(" by ").append(row[3]).append("\n");
				// A failed send keeps that recipient's rows for the next call.
				if(!T73Notifier.sendMessage(T73User.getMailAddress(new T73User.UID(en.getKey())), "Type73 Messages", body.toString())) continue;
				// Deletes by id, so rows inserted after the select stay in the table.
				for(String[] row : en.getValue()) rdb.deleteFrom(table, new PgRDB.Where(c_id.eq(Integer.valueOf(row[0]))));
			}
		}catch(SQLException ex){
			System.err.println("notifyMessages: " + ex);
		}
	}

	public void terminate() throws SQLException {
		rdb.close();
	}
}
