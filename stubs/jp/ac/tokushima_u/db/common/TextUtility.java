package jp.ac.tokushima_u.db.common;

/**
 * Stand-in for the general text library: only the members that the daemon calls.
 */
public class TextUtility {
	/** @return true if the text is neither null nor blank */
	public static boolean textIsValid(String text){
		return text != null && !text.isBlank();
	}

	/** @return the number with its digits grouped by three, as 1,234,567 */
	public static String textFromLong3g(long value){
		return String.format("%,d", value);
	}
}
