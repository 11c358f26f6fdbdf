/*
 * Calls validate on an image generation call SvgUsage value and returns nothing; any exception
 * reaches the caller.
 */
package com.openai.models.beta.responses

private object ValidateSvgUsage :
    (BetaResponseInputItem.ImageGenerationCall.SvgUsage) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ImageGenerationCall.SvgUsage) {
        it.validate()
    }
}
