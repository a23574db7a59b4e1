package jp.ac.tokushima_u.db.media.grid;

import java.io.PrintStream;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the grid of remote machine units, a server that commands other machines and is not
 * rebuilt here: it only holds its machines, each known by its address.
 */
public class MediaGrid<T> {
	private final List<T> machines;

	public MediaGrid(List<T> machines){ this.machines = new ArrayList<>(machines); }

	public int size(){ return machines.size(); }

	public List<T> getMachines(){ return machines; }

	/** Nothing is held remotely by this stand-in, so there is nothing to release. */
	public void vacuum(){
	}

	/** Prints each machine, which tells its own figures. */
	public void showStatistics(PrintStream out) throws NotBoundException, RemoteException {
		out.println("Grid: " + machines.size() + " machines");
		for(T m : machines) out.println("\t" + m);
	}
}
