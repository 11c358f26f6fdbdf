/*
 * Calls validate on the text config passed to this function.
 */
package com.openai.models.beta.responses

internal object ResponseCreateTextConfigValidator : (BetaResponseTextConfig) -> Unit {
    override fun invoke(it: BetaResponseTextConfig) {
        it.validate()
    }
}
