package cookie;

import rb.e_2;

/**
 * A factory for {@link VersionedCookieSpec cookie spec} implementations.
 */
@Deprecated
public interface CookieSpecFactory {

    /**
     * Creates a cookie specification configured from the given parameters.
     */
    VersionedCookieSpec create(e_2 params);

}
