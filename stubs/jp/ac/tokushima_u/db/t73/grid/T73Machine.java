package jp.ac.tokushima_u.db.t73.grid;

import jp.ac.tokushima_u.db.rmi.RMI;

/**
 * Stand-in for a remote machine unit of the grid (not rebuilt here): its address and the count of
 * the context updates that it was sent.
 */
public class T73Machine {
	private final String address;
	private int contextUpdates = 0;

	public T73Machine(String address){
		this.address = address;
		if(RMI.isVerbose()) System.err.println("RMI: join " + address);
	}

	/** Takes a context update from the manager. */
	public synchronized void updateContext(){
		contextUpdates++;
	}

	@Override
	public synchronized String toString(){
		return address + " (context updates: " + contextUpdates + ")";
	}
}
