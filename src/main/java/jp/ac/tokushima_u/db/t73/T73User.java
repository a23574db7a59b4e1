/*
 * Holds the users of the global configuration in one static map keyed by UID and guarded by the
 * class monitor. load replaces the map from the cached context or the @user.xls sheet. loadImport
 * merges lines of a CSV import list into it. Both write the result through save, whose row order
 * follows the map's insertion order.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * A user of sheet user of @user.xls: UID, 名称, メール, 所属 (the division's ID).
 */
public class T73User {
	/** A user ID. */
	public static class UID {
		private final String text;
		public UID(String text){ this.text = text; }
		@Override
		public boolean equals(Object o){ return (o instanceof UID) && text.equals(((UID)o).text); }
		@Override
		public int hashCode(){ return text.hashCode(); }
		@Override
		public String toString(){ return text; }
	}

	static final String SHEET = "user";

	/**
	 * A LinkedHashMap, so save writes users in the order they were first put; putting an existing
	 * UID again keeps its position.
	 */
	private static Map<UID, T73User> users = new LinkedHashMap<>();

	private final List<String> row;

	private T73User(List<String> row){
		this.row = new ArrayList<>(row);
		while(this.row.size() < 4) this.row.add("");
	}

	public UID getUID(){ return new UID(row.get(0)); }
	public String getDivision(){ return row.get(3); }

	/** @return the users */
	public static synchronized Collection<T73User> getUsers(){ return new ArrayList<>(users.values()); }

	/** @return the mail address of the user: its メール, else uid@MailHost */
	public static synchronized String getMailAddress(UID uid){
		T73User u = users.get(uid);
		// A blank or missing メール falls back, so UID "x" with no mail gives "x@" followed by
		// MailHost.
		return (u != null && TextUtility.textIsValid(u.row.get(2))) ? u.row.get(2) : uid + "@" + T73.MailHost;
	}

	/** Loads the users from the global context, or from @user.xls when refresh or not cached, and then writes them back. */
	public static synchronized void load(boolean refresh) throws UTLFException, IOException {
		// A refresh passes no cache, so loadSheet has to read the sheet itself.
		UTLF cached = refresh ? null : T73.global_context.retrieveUTLF(T73File.GlobalConfigDir.concatenate(".user.utlf"));
		List<List<String>> rows = T73.global_context.loadSheet("@user.xls", ".user.utlf", SHEET, cached);
		// When no rows come back, the current users are kept.
		if(rows == null) return;
		// A fresh map is built; a later row whose UID was already put replaces the earlier one.
		users = new LinkedHashMap<>();
		for(List<String> row : rows) put(new T73User(row));
		// Saves only when no cached context was passed in.
		if(cached == null) save();
	}

	private static void put(T73User u){ users.put(u.getUID(), u); }

	/** Writes the users to @user-結果.xls. */
	public static synchronized void save() throws IOException {
		T73Workbook book = new T73Workbook();
		Sheet sheet = book.createSheet(SHEET);
		book.addRow(sheet, "UID", "名称", "メール", "所属");
		for(T73User u : users.values()) book.addRow(sheet, u.row.toArray(new String[0]));
		book.save(T73File.GlobalConfigDir.concatenate("@user-結果.xls"));
	}

	/**
	 * Merges the import list (UTF-8 CSV: uid,name,mail,division) and saves the users.
	 * @return true if something changed
	 */
	public static synchronized boolean loadImport() throws UTLFException, IOException {
		boolean changed = false;
		// A missing import list throws before anything changes, and nothing is saved.
		try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(T73.aitImportUserList), StandardCharsets.UTF_8))){
			for(String line = in.readLine(); line != null; line = in.readLine()){
				if(!TextUtility.textIsValid(line)) continue;
				// The -1 limit keeps trailing empty fields, so "u,N,," gives four cells; every
				// comma splits, since none is escaped.
				T73User u = new T73User(List.of(line.split(",", -1)));
				T73User old = users.get(u.getUID());
				// After padding, "u,N" equals a stored row ["u","N","",""], so an unchanged user
				// counts as no change and is not put again.
				if(old != null && Objects.equals(old.row, u.row)) continue;
				put(u);
				changed = true;
			}
		}
		// Nothing is written when every line matched, so repeating an import leaves @user-結果.xls
		// untouched.
		if(changed) save();
		return changed;
	}
}
