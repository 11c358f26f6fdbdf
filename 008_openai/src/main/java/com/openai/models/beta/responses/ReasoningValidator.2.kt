package com.openai.models.beta.responses

/**
 * Calling this is the same as calling validate() on the reasoning value.
 */
internal object ReasoningValidator : (BetaResponsesClientEvent.ResponseCreate.Reasoning) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.Reasoning) {
        it.validate()
    }
}
