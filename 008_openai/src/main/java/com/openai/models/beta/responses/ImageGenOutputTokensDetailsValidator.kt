/*
 * Singleton function object that can be passed as an (OutputTokensDetails) -> Unit and calls
 * validate() on its argument.
 */
package com.openai.models.beta.responses

internal object ImageGenOutputTokensDetailsValidator :
    (BetaResponse.ToolUsage.ImageGen.OutputTokensDetails) -> Unit {

    override fun invoke(it: BetaResponse.ToolUsage.ImageGen.OutputTokensDetails) {
        it.validate()
    }
}
