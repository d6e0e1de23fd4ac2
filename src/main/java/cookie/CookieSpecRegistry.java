/*
 * Maps lower-cased names to deprecated cookie spec factories and exposes them through the Lookup
 * interface. lookup never fails itself: it returns a provider that searches for the factory only
 * when create is called. create reads the request from the context attribute "http.request" and
 * passes that request's params to getCookieSpec.
 */
package cookie;

import cz.msebera.android.httpclient.HttpMessage;
import cz.msebera.android.httpclient.HttpRequest;

import cz.msebera.android.httpclient.config.Lookup;

import cz.msebera.android.httpclient.params.HttpParams;

import cz.msebera.android.httpclient.protocol.HttpContext;

import cz.msebera.android.httpclient.util.Args;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Locale;

/**
 * Deprecated cookie specification registry.
 */
@Deprecated
public final class CookieSpecRegistry
        implements Lookup<CookieSpecProvider> {

    /**
     * register stores keys lower-cased and getCookieSpec lower-cases the name it looks up, so a
     * name matches whatever case the caller uses.
     */
    public final ConcurrentHashMap<String,CookieSpecFactory> factories =
            new ConcurrentHashMap<String,CookieSpecFactory>();

    @Override
    public CookieSpecProvider lookup(String name) {
        return new CookieSpecProvider() {
            @Override
            public VersionedCookieSpec create(HttpContext context) {
                HttpMessage request = (HttpRequest)context.getAttribute("http.request");
                return getCookieSpec(name, request.getParams());
            }
        };
    }

    public void register(String name, CookieSpecFactory factory) {
        Args.notNull(name, "Name");
        Args.notNull(factory, "Cookie spec factory");
        factories.put(name.toLowerCase(Locale.ENGLISH), factory);
    }

    public VersionedCookieSpec getCookieSpec(String name, HttpParams params)  {
        Args.notNull(name, "Name");

        // Registering "Best-Match" and requesting "best-match" both use the key "best-match". A
        // name that was never registered raises IllegalStateException, which lookup's provider
        // raises from create.
        final CookieSpecFactory factory = factories.get(name.toLowerCase(Locale.ENGLISH));
        if (factory != null) {
            return factory.create(params);
        } else {
            throw new IllegalStateException("Unsupported cookie spec: " + name);
        }
    }

}
