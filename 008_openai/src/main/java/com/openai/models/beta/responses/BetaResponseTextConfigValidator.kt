/*
 * Singleton function object that runs validate() on a given BetaResponseTextConfig.
 */
package com.openai.models.beta.responses

internal object BetaResponseTextConfigValidator : (BetaResponseTextConfig) -> Unit {

    override fun invoke(it: BetaResponseTextConfig) {
        it.validate()
    }
}
