/*
 * Singleton function object that runs validate() on a given BetaResponse.Reasoning.
 */
package com.openai.models.beta.responses

internal object ReasoningValidator : (BetaResponse.Reasoning) -> Unit {

    override fun invoke(it: BetaResponse.Reasoning) {
        it.validate()
    }
}
