/*
 * Singleton function object that runs validate() on a given BetaResponseStatus.
 */
package com.openai.models.beta.responses

internal object BetaResponseStatusValidator : (BetaResponseStatus) -> Unit {

    override fun invoke(it: BetaResponseStatus) {
        it.validate()
    }
}
