package jp.ac.tokushima_u.db.rmi;

/**
 * Stand-in for the general RMI library: only the verbose flag that the daemon sets.
 */
public class RMI {
	private static boolean verbose = false;

	/** @param v true to print each remote machine as it is joined */
	public static void setVerbose(boolean v){ verbose = v; }

	/** @return true if remote machines are printed as they are joined */
	public static boolean isVerbose(){ return verbose; }
}
