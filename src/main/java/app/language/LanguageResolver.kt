/*
 * Declares a suspending lookup that turns optional language, country and region values into a
 * Result holding a LanguageResult.
 */
package app.language

import model.LanguageResult

interface LanguageResolver {
    suspend fun resolveLanguage(language: String?, country: String?, region: String?): Result<LanguageResult<String>>
}
