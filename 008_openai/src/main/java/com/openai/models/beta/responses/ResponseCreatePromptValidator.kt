/*
 * Function object that runs validate on the prompt it receives.
 */
package com.openai.models.beta.responses

internal object ResponseCreatePromptValidator : (BetaResponsePrompt) -> Unit {
    override fun invoke(it: BetaResponsePrompt) {
        it.validate()
    }
}
