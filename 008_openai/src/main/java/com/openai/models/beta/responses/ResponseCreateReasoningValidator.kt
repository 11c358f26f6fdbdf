/*
 * Wraps the reasoning setting's validate call as a function taking one argument.
 */
package com.openai.models.beta.responses

internal object ResponseCreateReasoningValidator : (BetaResponsesClientEvent.ResponseCreate.Reasoning) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.Reasoning) {
        it.validate()
    }
}
