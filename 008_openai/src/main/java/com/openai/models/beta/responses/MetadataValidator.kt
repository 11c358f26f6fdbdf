/*
 * Callable wrapper that forwards the metadata value to its own validate method.
 */
package com.openai.models.beta.responses

internal object MetadataValidator : (BetaResponsesClientEvent.ResponseCreate.Metadata) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.Metadata) {
        it.validate()
    }
}
