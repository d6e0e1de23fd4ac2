/*
 * Base for a named consent option that applies an on/off choice and logs failures; by default it
 * reports no granular consent as granted.
 */
package consent.core

import consentstate.ContactCard
import logging.ConsentLogger

abstract class ConsentOption(
    open val name: String,
    open val logger: ConsentLogger,
    open val sortOrder: Int? = null
) {

    open fun isGranted(granularConsent: ContactCard) = false

    abstract fun applyConsent(enabled: Boolean, isStartup: Boolean): Boolean

    fun reportFailure(ex: Exception) {
        logger.error("Failed to apply consent to $name", ex)
    }
}
