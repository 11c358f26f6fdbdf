/*
 * Function object whose invocation delegates to the prompt cache options' own validate and returns
 * Unit.
 */
package com.openai.models.beta.responses

internal object ResponseCreatePromptCacheOptionsValidator :
    (BetaResponsesClientEvent.ResponseCreate.PromptCacheOptions) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.PromptCacheOptions) {
        it.validate()
    }
}
