package cookie;

/**
 * Cookie validation error.
 */
public class CookieViolationException extends MalformedCookieException {

    /**
     * Creates a new CookieViolationException with a detail message.
     */
    public CookieViolationException(final String message) {
        // Because this extends MalformedCookieException, handlers for that type also catch
        // validation failures.
        super(message);
    }

}
