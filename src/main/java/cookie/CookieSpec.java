package cookie;

/**
 * Parses, validates and matches single cookie attributes.
 */
public interface CookieSpec {

    /**
     * Parses one attribute value and applies it to the given cookie. Throws
     * MalformedCookieException when the value cannot be parsed or is not acceptable.
     */
    void parse(SetCookie cookie, String value) throws MalformedCookieException;

    /**
     * Validates the cookie against the specified origin.
     *
     * @param cookie The Cookie to validate.
     * @param origin Specifies the origin of the cookie in terms of
     *               hostname, port, and path
     * @throws CookieViolationException if cookie fails validation.
     */
    void validate(Cookie cookie, CookieOrigin origin)
            throws CookieViolationException;

    /**
     * Determines if the {@code Cookie} must be sent to the specified
     * origin.
     *
     * @param cookie The {@link Cookie Cookie} to be matched.
     * @param origin Specifies the origin of the cookie in terms of
     *               hostname, port, and path
     * @return {@code true} if the cookie matches the origin
     */
    boolean match(Cookie cookie, CookieOrigin origin);

}
