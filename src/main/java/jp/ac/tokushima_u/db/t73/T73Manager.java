/*
 * Declares the operations that realms, groups and index pages ask of the daemon, and holds the
 * DelayMover and IndexMaker that it shares with them.
 */
package jp.ac.tokushima_u.db.t73;

import java.util.List;

/**
 * The manager of the realms, which T73Daemon implements.
 */
public abstract class T73Manager {
	protected DelayMover delayMover;
	public IndexMaker indexMaker;

	public abstract List<T73Division> getHierarchicalDivisions();
	public abstract List<T73NormalDivision> getNormalDivisions();
	public abstract List<T73Personnel> getPersonnels();
	public abstract List<DesignatedFolder> getDesignatedFolders();
	public abstract T73Group getGroupByName(String gn);
	public abstract void notifyContextChanged();
	public abstract T73Realm getGovernor(T73File file);
	public abstract T73Realm getRealmByID(String id);
	public abstract T73CommonDivision getCommonDivision();
	public abstract boolean isReadableBy(T73File file, T73User user);
	public abstract void dispatchMessage(T73User.UID recipient, T73File path, T73User.UID operator, String comment);

	/** Waits until the DelayMover has ended. */
	public void waitForWorkers(){
		// Loops because an interrupt of join is ignored; it returns only once the DelayMover has
		// ended, which happens after its terminate and an empty queue.
		while(delayMover.isAlive()){
			try{
				delayMover.join();
			}catch(InterruptedException ignore){
			}
		}
	}
}
