/*
 * Singleton function object that runs validate() on a given BetaResponse.Moderation.
 */
package com.openai.models.beta.responses

internal object ModerationValidator : (BetaResponse.Moderation) -> Unit {

    override fun invoke(it: BetaResponse.Moderation) {
        it.validate()
    }
}
