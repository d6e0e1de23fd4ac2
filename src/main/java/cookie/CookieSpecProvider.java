package cookie;

import tb.f_2;

/**
 * A factory for {@link VersionedCookieSpec cookie spec} instances.
 */
public interface CookieSpecProvider {

    /**
     * Creates a cookie specification for the given execution context.
     */
    VersionedCookieSpec create(f_2 context);

}
