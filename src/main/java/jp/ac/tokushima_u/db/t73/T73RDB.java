package jp.ac.tokushima_u.db.t73;

import jp.ac.tokushima_u.db.common.PgRDB;

/**
 * The daemon's connection to its RDB.
 */
public class T73RDB extends PgRDB {
	public T73RDB(String url){ super(url); }
}
