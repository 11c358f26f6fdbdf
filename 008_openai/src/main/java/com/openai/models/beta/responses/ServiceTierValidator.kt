/*
 * Singleton function object that runs validate() on a given BetaResponse.ServiceTier.
 */
package com.openai.models.beta.responses

internal object ServiceTierValidator : (BetaResponse.ServiceTier) -> Unit {

    override fun invoke(it: BetaResponse.ServiceTier) {
        it.validate()
    }
}
