/*
 * Function object that checks a create request's moderation setting by calling its validate.
 */
package com.openai.models.beta.responses

internal object ResponseCreateModerationValidator : (BetaResponsesClientEvent.ResponseCreate.Moderation) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.Moderation) {
        it.validate()
    }
}
