/*
 * Singleton function object that runs validate() on a given BetaResponse.Image.
 */
package com.openai.models.beta.responses

internal object ImageValidator : (BetaResponse.Image) -> Unit {

    override fun invoke(it: BetaResponse.Image) {
        it.validate()
    }
}
