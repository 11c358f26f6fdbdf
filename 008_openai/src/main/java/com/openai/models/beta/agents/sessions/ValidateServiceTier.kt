/*
 * Function-typed singleton that invokes validate() on the given ServiceTier.
 */
package com.openai.models.beta.agents.sessions

internal object ValidateServiceTier : (SessionCreateParams.Agent.ServiceTier) -> Unit {

    override fun invoke(it: SessionCreateParams.Agent.ServiceTier) {
        it.validate()
    }
}
