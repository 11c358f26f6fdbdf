/*
 * Callable check for the prompt cache retention value; it only forwards to that value's validate
 * method.
 */
package com.openai.models.beta.responses

internal object ResponseCreatePromptCacheRetentionValidator :
    (BetaResponsesClientEvent.ResponseCreate.PromptCacheRetention) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.PromptCacheRetention) {
        it.validate()
    }
}
