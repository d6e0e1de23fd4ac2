/*
 * Adapts LanguageService to LanguageResolver: it has the service load a language, then wraps the
 * service's language and location in a Result, catching any exception as a failure.
 */
package app.language

import model.LanguageResult
import service.LanguageService

class LanguageFacade(private val languageService: LanguageService) : LanguageResolver {

    override suspend fun resolveLanguage(language: String?, country: String?, region: String?): Result<LanguageResult<String>> {
        return try {
            languageService.loadLanguage(language, country, region);
            // A null language or location after loading throws at the not-null assertion, which
            // the catch turns into a failure.
            Result.success(LanguageResult(languageService.language!!, languageService.location!!));
        } catch (e: Exception) {
            Result.failure(e);
        }
    }

}
