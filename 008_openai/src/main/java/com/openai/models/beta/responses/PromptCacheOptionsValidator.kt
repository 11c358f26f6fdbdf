/*
 * Singleton function object that runs validate() on a given BetaResponse.PromptCacheOptions.
 */
package com.openai.models.beta.responses

internal object PromptCacheOptionsValidator : (BetaResponse.PromptCacheOptions) -> Unit {

    override fun invoke(it: BetaResponse.PromptCacheOptions) {
        it.validate()
    }
}
