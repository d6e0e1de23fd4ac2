package cookie;

import cz.msebera.android.httpclient.params.HttpParams;

/**
 * A factory for {@link VersionedCookieSpec cookie spec} implementations.
 */
@Deprecated
public interface CookieSpecFactory {

    /**
     * Creates a cookie specification configured from the given parameters.
     */
    VersionedCookieSpec create(HttpParams params);

}
