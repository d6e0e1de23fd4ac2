package persist;

/**
 * An XML document that does not fit the class it is read into.
 */
public class PersistException extends Exception {

	public PersistException(String message) {
		super(message);
	}
}
