/*
 * Callable wrapper running validate on the stream options of a create request.
 */
package com.openai.models.beta.responses

internal object StreamOptionsValidator :
    (BetaResponsesClientEvent.ResponseCreate.StreamOptions) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.StreamOptions) {
        it.validate()
    }
}
