/*
 * Supplies a division's recipients and groups from the group named by the division's ID, looked up
 * through the manager.
 */
package jp.ac.tokushima_u.db.t73;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A division: its group, named by its ID, holds the users told of its changes.
 */
public abstract class T73Division extends T73Realm {
	T73Division(List<String> row){
		super(row);
	}

	@Override
	Collection<T73User.UID> getRecipients(){
		T73Group g = manager.getGroupByName(getID());
		// A division without a group has no recipients.
		return (g == null) ? Collections.emptyList() : g.getMembers();
	}

	@Override
	Collection<T73Group> getGroups(){
		Collection<T73Group> list = new ArrayList<>();
		T73Group g = manager.getGroupByName(getID());
		if(g != null) list.add(g);
		return list;
	}
}
