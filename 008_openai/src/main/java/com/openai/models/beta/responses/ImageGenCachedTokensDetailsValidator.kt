/*
 * Singleton function object that can be passed as a (CachedTokensDetails) -> Unit and calls
 * validate() on its argument.
 */
package com.openai.models.beta.responses

internal object ImageGenCachedTokensDetailsValidator :
    (BetaResponse.ToolUsage.ImageGen.CachedTokensDetails) -> Unit {

    override fun invoke(it: BetaResponse.ToolUsage.ImageGen.CachedTokensDetails) {
        it.validate()
    }
}
