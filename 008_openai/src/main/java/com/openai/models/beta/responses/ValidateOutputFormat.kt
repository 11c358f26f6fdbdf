/*
 * Calls validate on an image generation call OutputFormat value; nothing is caught, so exceptions
 * propagate.
 */
package com.openai.models.beta.responses

private object ValidateOutputFormat :
    (BetaResponseInputItem.ImageGenerationCall.OutputFormat) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ImageGenerationCall.OutputFormat) {
        it.validate()
    }
}
