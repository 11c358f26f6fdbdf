/*
 * Callable wrapper that hands the request input to its own validate method.
 */
package com.openai.models.beta.responses

internal object InputValidator : (BetaResponsesClientEvent.ResponseCreate.Input) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.Input) {
        it.validate()
    }
}
