/*
 * Singleton function object that runs validate() on a given BetaResponse.Truncation.
 */
package com.openai.models.beta.responses

internal object TruncationValidator : (BetaResponse.Truncation) -> Unit {

    override fun invoke(it: BetaResponse.Truncation) {
        it.validate()
    }
}
