/*
 * Function object for the image's context compression setting; invoking it only delegates to that
 * object's own validate.
 */
package com.openai.models.beta.responses

internal object ImageContextCompressionValidator :
    (BetaResponsesClientEvent.ResponseCreate.Image.ContextCompression) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.Image.ContextCompression) {
        it.validate()
    }
}
