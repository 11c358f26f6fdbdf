/*
 * Singleton function object that runs validate() on the BetaResponsePrompt it receives.
 */
package com.openai.models.beta.responses

internal object BetaResponsePromptValidator : (BetaResponsePrompt) -> Unit {

    override fun invoke(it: BetaResponsePrompt) {
        it.validate()
    }
}
