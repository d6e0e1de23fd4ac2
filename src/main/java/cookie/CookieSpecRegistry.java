package cookie;

import La.p_2;
import La.q_2;

import Va.b_2;

import rb.e_2;

import tb.f_2;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.Locale;

/**
 * Deprecated cookie specification registry.
 */
@Deprecated
public final class CookieSpecRegistry
        implements b_2<CookieSpecProvider> {

    /**
     * Keys are names lower-cased with Locale.ENGLISH. Both register and getCookieSpec convert, so
     * lookups ignore case.
     */
    public final ConcurrentHashMap<String,CookieSpecFactory> factories =
            new ConcurrentHashMap<String,CookieSpecFactory>();

    @Override
    public CookieSpecProvider a(String name) {
        // The name is resolved on each create call. Factories registered later are found, and an
        // unknown name fails only at that point.
        return new CookieSpecProvider() {
            @Override
            public VersionedCookieSpec create(f_2 context) {
                p_2 request = (q_2)context.a("http.request");
                return getCookieSpec(name, request.z0());
            }
        };
    }

    public void register(String name, CookieSpecFactory factory) {
        ub.a_2.h(name, "Name");
        ub.a_2.h(factory, "Cookie spec factory");
        factories.put(name.toLowerCase(Locale.ENGLISH), factory);
    }

    public VersionedCookieSpec getCookieSpec(String name, e_2 params)  {
        ub.a_2.h(name, "Name");

        final CookieSpecFactory factory = factories.get(name.toLowerCase(Locale.ENGLISH));
        if (factory != null) {
            return factory.create(params);
        } else {
            throw new IllegalStateException("Unsupported cookie spec: " + name);
        }
    }

}
