/*
 * Returns the text after the last "/share/" in a path, or null when there is none.
 */
package app.lifecycle

object SharePathMatcher {
    private val sharePattern = ".*/share/(.*)".toRegex()
    private val sharePathLimit = 8

    fun extractSharePath(relPath: String): String? {
        val match = sharePattern.find(relPath)
        return match?.groups?.get(1)?.value
    }
}
