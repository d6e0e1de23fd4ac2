package cookie;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders cookies by name, then by domain (ignoring case), then by path.
 */
public class CookieComparator implements Serializable, Comparator<Cookie> {

    @Override
    public int compare(final Cookie c1, final Cookie c2) {

        // Names compare case-sensitively. Domains and then paths only break ties between equal
        // names.
        int result = c1.getName().compareTo(c2.getName());
        if (result == 0) {
            // do not differentiate empty and null domains 
            String d1 = c1.getDomain();
            // A null domain becomes empty. A dotless domain gets ".local" appended, so "host" and
            // "host.local" compare equal.
            if (d1 == null)
                d1 = "";
            else if (d1.indexOf('.') == -1)
                d1 = d1 + ".local";
            String d2 = c2.getDomain();
            if (d2 == null)
                d2 = "";
            else if (d2.indexOf('.') == -1)
                d2 = d2 + ".local";
            result = d1.compareToIgnoreCase(d2);
        }
        if (result == 0) {
            // do not differentiate empty and null paths
            String p1 = c1.getPath();
            // A null path counts as "/", so it equals an explicit root path.
            if (p1 == null)
                p1 = "/";
            String p2 = c2.getPath();
            if (p2 == null)
                p2 = "/";
            result = p1.compareTo(p2);
        }
        return result;
    }

}
