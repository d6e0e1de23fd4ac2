/*
 * Bundles a controller id, a private UI variant and consent settings.
 */
package consent.controller

import settings.ConsentSettings
import variant.UiVariant

class ConsentControllerConfig(
    val controllerId: String,
    private val uiVariant: UiVariant,
    val settings: ConsentSettings
)
