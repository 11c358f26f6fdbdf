/*
 * Invoking it hands off to the given Experimental value's validate() and returns Unit.
 */
package com.openai.models.beta.agents.sessions

internal object ValidateExperimental : (SessionCreateParams.Agent.Experimental) -> Unit {

    override fun invoke(it: SessionCreateParams.Agent.Experimental) {
        it.validate()
    }
}
