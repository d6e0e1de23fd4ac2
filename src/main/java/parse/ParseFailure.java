package parse;

/**
 * A value in a document that cannot be read as its field's type.
 */
public class ParseFailure extends Exception {

	public ParseFailure(String message, Throwable cause) {
		super(message, cause);
	}
}
