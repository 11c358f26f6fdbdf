/*
 * Function object that forwards a truncation setting to its own validate method.
 */
package com.openai.models.beta.responses

internal object ResponseCreateTruncationValidator : (BetaResponsesClientEvent.ResponseCreate.Truncation) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.Truncation) {
        it.validate()
    }
}
