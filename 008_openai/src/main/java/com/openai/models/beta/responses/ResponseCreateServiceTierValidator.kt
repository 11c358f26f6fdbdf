/*
 * Function object that checks a service tier value by calling its validate.
 */
package com.openai.models.beta.responses

internal object ResponseCreateServiceTierValidator :
    (BetaResponsesClientEvent.ResponseCreate.ServiceTier) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.ServiceTier) {
        it.validate()
    }
}
