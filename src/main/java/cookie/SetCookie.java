package cookie;

import java.util.Date;

/**
 * This {@link Cookie Cookie} extension interface defines setter methods
 * for common cookie attributes.
 */
public interface SetCookie extends Cookie {

    /**
     * Sets the {@link Cookie} specification/protocol version
     * this cookie complies with.
     *
     * @param version the version to set.
     */
    void setVersion(int version);

    /**
     * Sets whether the cookie should be sent over secured connections only.
     *
     * @param secure true if the cookie should be sent over secured connection only.
     */
    void setSecure(boolean secure);

    /**
     * Sets the domain attribute of the cookie.
     *
     * @param domain a value for the cookie domain attribute.
     * @see #getDomain()
     */
    void setDomain(String domain);

    /**
     * Sets the path attribute of the cookie.
     *
     * @param path a value for the cookie path attribute.
     * @see #getPath()
     */
    void setPath(String path);

    /**
     * Set the date this cookie will expire.
     *
     * @param expiryDate the Date when this cookie will expire.
     * @see #getExpiryDate
     */
    void setExpiryDate(Date expiryDate);

    /**
     * Sets the comment for the cookie.
     *
     * @param comment the comment to use
     */
    void setComment(String comment);

}
