/*
 * Orders cookies so that one whose path lies under another's path sorts first. Both paths are
 * first normalized to end with a slash.
 */
package cookie;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Cookie path comparator. Cookies associated with more specific paths
 * come first.
 */
public class CookiePathComparator implements Serializable, Comparator<Cookie> {

    public String normalizePath(final Cookie cookie) {
        String path = cookie.getPath();
        if (path == null)
            path = "/";
        // The trailing slash keeps /foo from counting as a prefix of /foobar, because "/foo/" is
        // not a prefix of "/foobar/".
        if (!path.endsWith("/"))
            path = path + '/';
        return path;
    }

    @Override
    public int compare(Cookie c1, Cookie c2) {
        final String path1 = normalizePath(c1);
        final String path2 = normalizePath(c2);

        if (path1.equals(path2)) {
            return 0;
        } else if (path1.startsWith(path2)) {
            return -1;
        } else if (path2.startsWith(path1)) {
            return 1;
        } else {
            return 0;   // mark completely foreign cookies as "parallel"
        }
    }

}
