/*
 * Calls validate on the Error's ModerationDetails and returns Unit; any exception from validate
 * propagates unchanged to the caller.
 */
package com.openai.models.beta.responses

private object ValidateModerationDetails :
    (BetaResponseInputItem.ImageGenerationCall.Error.ModerationDetails) -> Unit {

    override fun invoke(it: BetaResponseInputItem.ImageGenerationCall.Error.ModerationDetails) {
        it.validate()
    }
}
