/*
 * Calls validate on an image generation call Error; any exception it throws reaches the caller
 * uncaught.
 */
package com.openai.models.beta.responses

private object ValidateImageGenerationCallError :
    (BetaResponseInputItem.ImageGenerationCall.Error) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ImageGenerationCall.Error) {
        it.validate()
    }
}
