package cookie;

import cz.msebera.android.httpclient.ProtocolException;

/**
 * Signals a cookie that cannot be parsed or is invalid.
 */
public class MalformedCookieException extends ProtocolException {

    /**
     * Creates a new MalformedCookieException with a specified detail message.
     *
     * @param message The exception detail message
     */
    public MalformedCookieException(final String message) {
        // Base of CookieViolationException, so catching this type also covers validation failures.
        super(message);
    }
}
