/*
 * Function object that checks an AgentReasoningParam by calling its validate() and returns
 * nothing.
 */
package com.openai.models.beta.agents.sessions

import com.openai.models.beta.agents.AgentReasoningParam

internal object ValidateAgentReasoning : (AgentReasoningParam) -> Unit {

    override fun invoke(it: AgentReasoningParam) {
        it.validate()
    }
}
