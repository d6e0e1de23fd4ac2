package cookie;

/**
 * Extension of the {@link Cookie Cookie} interface
 * that gives access to cookie attributes.
 */
public interface AttributedCookie extends Cookie {

    /**
     * Returns the value of the given attribute.
     *
     * @return attribute value
     */
    String getAttribute(String name);

    /**
     * Checks whether this cookie contains specified attribute name.
     *
     * @return {@code true} if contains specified attribute.
     */
    boolean containsAttribute(String name);

}
