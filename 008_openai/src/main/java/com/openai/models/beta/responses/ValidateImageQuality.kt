/*
 * Calls validate on an image generation call Quality value; nothing is caught, so exceptions
 * propagate.
 */
package com.openai.models.beta.responses

private object ValidateImageQuality :
    (BetaResponseInputItem.ImageGenerationCall.Quality) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ImageGenerationCall.Quality) {
        it.validate()
    }
}
