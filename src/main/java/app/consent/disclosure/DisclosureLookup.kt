package app.consent.disclosure

import com.usercentrics.sdk.v2.settings.data.ConsentDisclosureObject

/**
 * The return type is nullable, so callers must handle a missing disclosure.
 */
interface DisclosureLookup {
    /**
     * Retrieves a specific [ConsentDisclosureObject] object by name.
     * @param name - a name of a specific consent disclosure item.
     * @return the matching [ConsentDisclosureObject] object.
     */
    fun findDisclosure(name: String): ConsentDisclosureObject?

}
