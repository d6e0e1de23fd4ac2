package cookie;

import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * A factory for {@link VersionedCookieSpec cookie spec} instances.
 */
public interface CookieSpecProvider {

    /**
     * Creates a cookie specification for the given execution context.
     */
    VersionedCookieSpec create(HttpContext context);

}
