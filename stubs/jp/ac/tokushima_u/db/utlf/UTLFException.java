package jp.ac.tokushima_u.db.utlf;

/**
 * Stand-in for the UTLF library: a document that cannot be read.
 */
public class UTLFException extends Exception {
	public UTLFException(Throwable cause){ super(cause); }
}
