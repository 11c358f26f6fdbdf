/*
 * Function object that checks an AgentTextParam by calling its validate(); any exception
 * propagates to the caller.
 */
package com.openai.models.beta.agents.sessions

import com.openai.models.beta.agents.AgentTextParam

internal object ValidateAgentText : (AgentTextParam) -> Unit {

    override fun invoke(it: AgentTextParam) {
        it.validate()
    }
}
