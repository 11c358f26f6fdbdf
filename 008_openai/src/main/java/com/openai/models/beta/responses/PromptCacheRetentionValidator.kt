/*
 * Singleton function object that passes each BetaResponse.PromptCacheRetention it receives to its
 * validate().
 */
package com.openai.models.beta.responses

internal object PromptCacheRetentionValidator :
    (BetaResponse.PromptCacheRetention) -> Unit {

    override fun invoke(it: BetaResponse.PromptCacheRetention) {
        it.validate()
    }
}
