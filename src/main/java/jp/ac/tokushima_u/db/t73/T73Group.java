/*
 * Builds the user groups from the sheet "group" of @group.xls, or from its cached copy in the
 * global context, with one row per group and member. A member that names another group of the
 * sheet brings in that group's members, recursively. After the sheet groups, one group per normal
 * division is made from the users whose division matches the division's ID. The result is written
 * to @group-結果.xls. All static access is synchronized on the class, and loadGlobalGroup replaces
 * the whole map at once.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * A group of users: those of sheet group of @group.xls (グループ, メンバー, a row a member), and one
 * for each division, named by its ID.
 */
public class T73Group {
	static final String SHEET = "group";

	/**
	 * Replaced, not cleared, by loadGlobalGroup, so callers of getGroups keep their own copy.
	 */
	private static Map<String, T73Group> groups = new LinkedHashMap<>();

	private final String name;
	private final Set<T73User.UID> members = new LinkedHashSet<>();

	private T73Group(String name){ this.name = name; }

	public String getName(){ return name; }
	/**
	 * Returns the live set, not a copy.
	 */
	public Set<T73User.UID> getMembers(){ return members; }

	/** @return the group of the name, or null */
	public static synchronized T73Group getGroup(String name){ return groups.get(name); }

	/** @return all groups */
	public static synchronized Collection<T73Group> getGroups(){ return new ArrayList<>(groups.values()); }

	/** Loads the groups from the global context, or from @group.xls when refresh or not cached, and makes the division groups. */
	public static synchronized void loadGlobalGroup(boolean refresh, List<T73NormalDivision> divisions) throws UTLFException, IOException {
		Map<String, List<String>> sheet = new LinkedHashMap<>();
		// refresh skips the cache, so the spreadsheet is read again and cached anew.
		UTLF cached = refresh ? null : T73.global_context.retrieveUTLF(T73File.GlobalConfigDir.concatenate(".group.utlf"));
		List<List<String>> rows = T73.global_context.loadSheet("@group.xls", ".group.utlf", SHEET, cached);
		for(List<String> row : (rows == null) ? new ArrayList<List<String>>() : rows){
			// Rows with fewer than two cells are ignored, and members are gathered in row order.
			if(row.size() > 1) sheet.computeIfAbsent(row.get(0), k -> new ArrayList<>()).add(row.get(1));
		}
		groups = new LinkedHashMap<>();
		for(String name : sheet.keySet()){
			T73Group g = new T73Group(name);
			g.addMembers(name, sheet, new LinkedHashSet<>());
			groups.put(name, g);
		}
		saveGlobalGroup(divisions);
	}

	/** Adds the members of the sheet's group, and those of each group that a member names. */
	private void addMembers(String group, Map<String, List<String>> sheet, Set<String> visited){
		// visited stops cycles: with A holding x and B, and B holding y and A, A ends with x and
		// y.
		if(!visited.add(group)) return;
		// group is always a key of sheet, so get never returns null here.
		for(String m : sheet.get(group)){
			if(sheet.containsKey(m)) addMembers(m, sheet, visited);
			else members.add(new T73User.UID(m));
		}
	}

	/** Makes the division groups anew from the users and writes @group-結果.xls. */
	public static synchronized void saveGlobalGroup(List<T73NormalDivision> divisions){
		for(T73NormalDivision d : divisions){
			T73Group g = new T73Group(d.getID());
			for(T73User user : T73User.getUsers()){
				if(d.getID().equals(user.getDivision())) g.members.add(user.getUID());
			}
			// A division group replaces any sheet group with the same name.
			groups.put(d.getID(), g);
		}
		try{
			saveGroups(T73File.GlobalConfigDir.concatenate("@group-結果.xls"), groups.values());
		}catch(IOException ex){
			// A failed write is printed, and the groups in memory stay in place.
			System.err.println(ex);
		}
	}

	/** Writes the groups to the file, a row a member. */
	static void saveGroups(T73File file, Collection<T73Group> list) throws IOException {
		T73Workbook book = new T73Workbook();
		Sheet sheet = book.createSheet(SHEET);
		book.addRow(sheet, "グループ", "メンバー");
		for(T73Group g : list){
			for(T73User.UID m : g.members) book.addRow(sheet, g.name, m.toString());
		}
		book.save(file);
	}
}
