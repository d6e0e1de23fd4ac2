/*
 * Holds the host, port, path and secure flag that a cookie is checked against. The constructor
 * validates and normalizes them once, and all four fields are final, so the getters and toString
 * only read fixed values.
 */
package cookie;

import cz.msebera.android.httpclient.util.Args;

import java.util.Locale;

/**
 * The origin of a {@link Cookie} consists of
 * a host name, a port and a path (defaults to "/" when blank).
 */
public final class CookieOrigin {

    public final String host;
    public final int port;
    public final String path;
    public final boolean secure;

    public CookieOrigin(final String host, int port, String path, boolean secure) {
        super();
        Args.notBlank(host, "Host");
        Args.notNegative(port, "Port");
        Args.notNull(path, "Path");
        // Lower-cased with the English locale so host comparisons ignore case and do not depend on
        // the device locale.
        this.host = host.toLowerCase(Locale.ENGLISH);
        this.port = port;
        // A path of only whitespace, such as "  ", becomes "/"; any other path is kept as given,
        // untrimmed.
        if (path.trim().length() != 0) {
            this.path = path;
        } else {
            this.path = "/";
        }
        this.secure = secure;
    }

    public String getHost() {
        return this.host;
    }

    public String getPath() {
        return this.path;
    }

    public int getPort() {
        return this.port;
    }

    public boolean isSecure() {
        return this.secure;
    }

    @Override
    public String toString() {
        // For host example.com, port 443, path /a and secure set, the result is
        // [(secure)example.com:443/a].
        final StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        if (this.secure) {
            buffer.append("(secure)");
        }
        buffer.append(this.host);
        buffer.append(':');
        buffer.append(Integer.toString(this.port));
        buffer.append(this.path);
        buffer.append(']');
        return buffer.toString();
    }

}
