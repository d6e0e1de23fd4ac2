package cookie;

/**
 * This extension interface adds further setters to the
 * {@link SetCookie} interface.
 */
public interface SetCookie2 extends SetCookie {

    /**
     * Sets whether the cookie should be discarded at the end of the session.
     *
     * @param discard {@code true} if the cookie should be discarded at
     *                the end of the "session".
     */
    void setDiscard(boolean discard);

    /**
     * Sets the comment URL for the cookie.
     *
     * @param commentURL the comment URL to use
     */
    void setCommentURL(String commentURL);

    /**
     * Sets the list of ports the cookie applies to.
     *
     * @param ports a list of acceptable ports, as an int array.
     */
    void setPorts(int[] ports);

}
