/*
 * Singleton function object that passes each BetaResponse.PromptCacheDiagnostics it receives to
 * its validate().
 */
package com.openai.models.beta.responses

internal object PromptCacheDiagnosticsValidator :
    (BetaResponse.PromptCacheDiagnostics) -> Unit {

    override fun invoke(it: BetaResponse.PromptCacheDiagnostics) {
        it.validate()
    }
}
