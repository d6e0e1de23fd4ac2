package cookie;

import java.util.Date;

/**
 * An HTTP cookie: a named value together with its domain, path,
 * ports, expiry date and specification version.
 */
public interface Cookie {

    /**
     * Returns the name.
     *
     * @return String name The name
     */
    String getName();

    /**
     * Returns the value.
     *
     * @return String value The current value.
     */
    String getValue();

    /**
     * Returns specified ports.
     *
     * @return specified ports as array
     */
    int[] getPorts();

    /**
     * Returns the domain attribute of the cookie.
     *
     * @return the value of the domain attribute
     */
    String getDomain();

    /**
     * Returns the path attribute.
     *
     * @return String The cookie path attribute.
     */
    String getPath();

    /**
     * Checks whether this cookie is persisted or not.
     *
     * @return {@code true} if persisted
     */
    boolean isPersistent();

    /**
     * Checks whether this cookie is expired at the given date.
     */
    boolean isExpired(Date date);

    /**
     * Returns the expiration {@link Date} attribute of the cookie.
     *
     * @return the expiration {@link Date} attribute of the cookie
     */
    Date getExpiryDate();

    /**
     * Gets the {@link Cookie} specification/protocol version
     * this cookie complies with.
     *
     * @return version The version.
     */
    int getVersion();

}
