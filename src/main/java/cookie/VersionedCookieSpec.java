package cookie;

import cz.msebera.android.httpclient.Header;

import java.util.List;

/**
 * Cookie specification responsible for parsing, validating, matching
 * and formatting cookies of a given specification version.
 */
public interface VersionedCookieSpec {

    /**
     * Returns version of the cookie specification.
     *
     * @return version of the cookie specification
     */
    int getVersion();

    /**
     * Parses the header into a list of {@code Cookie}s.
     *
     * @param header The header to parse
     * @param origin Specifies the origin of the cookie in terms of
     *               hostname, port, and path
     * @return a list of {@code Cookie}s parsed from the header
     * @throws MalformedCookieException if an exception occurs during parsing
     */
    List<Cookie> parse(Header header, CookieOrigin origin)
            throws MalformedCookieException;

    /**
     * Validates a cookie against the origin it came from and throws CookieViolationException on
     * failure. That exception extends MalformedCookieException, so one handler can cover failures
     * from both parse and validate.
     */
    void validate(Cookie cookie, CookieOrigin origin) throws CookieViolationException;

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

    /**
     * Returns the version header of this specification.
     */
    Header getVersionHeader();

    /**
     * Returns request headers containing
     * the given list of {@code Cookie}s.
     *
     * @param cookies the given list of {@code Cookie}s
     * @return request headers containing the given list of {@code Cookie}s
     */
    List<Header> formatCookies(List<Cookie> cookies);

}
