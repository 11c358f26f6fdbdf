/*
 * Passes the image setting of a create request to its own validate method.
 */
package com.openai.models.beta.responses

internal object ResponseCreateImageValidator : (BetaResponsesClientEvent.ResponseCreate.Image) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.Image) {
        it.validate()
    }
}
