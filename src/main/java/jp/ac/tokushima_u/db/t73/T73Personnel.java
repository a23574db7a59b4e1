/*
 * Builds personal realms from rows of the personnel sheet and writes them back. Such a realm
 * notifies only the person its ID names, and belongs to every group whose members include that
 * UID.
 */
package jp.ac.tokushima_u.db.t73;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.ac.tokushima_u.db.utlf.content.UArray;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * A person of the sheet of personnel of @設定.xls; its ID is the person's UID.
 */
public class T73Personnel extends T73Realm {
	T73Personnel(List<String> row){
		super(row);
	}

	/** @return the persons of the sheet's rows */
	public static List<T73Personnel> makePersonnelList(UArray rows){
		return makeList(rows, T73Personnel::new);
	}

	/** Writes the persons to the sheet, header first. */
	public static void makePersonnelSheet(T73Workbook book, Sheet sheet, List<T73Personnel> personnels){
		makeSheet(book, sheet, personnels);
	}

	@Override
	Collection<T73User.UID> getRecipients(){
		return List.of(new T73User.UID(getID()));
	}

	@Override
	Collection<T73Group> getGroups(){
		Collection<T73Group> list = new ArrayList<>();
		for(T73Group g : T73Group.getGroups()){
			// Matches the person's UID against each group's member set, relying on the set's
			// contains.
			if(g.getMembers().contains(new T73User.UID(getID()))) list.add(g);
		}
		return list;
	}
}
