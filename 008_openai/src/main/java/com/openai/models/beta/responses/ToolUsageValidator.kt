/*
 * Singleton function object that runs validate() on a given BetaResponse.ToolUsage.
 */
package com.openai.models.beta.responses

internal object ToolUsageValidator : (BetaResponse.ToolUsage) -> Unit {

    override fun invoke(it: BetaResponse.ToolUsage) {
        it.validate()
    }
}
