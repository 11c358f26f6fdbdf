/*
 * Validates each tool in list order; an empty list passes, and the first exception skips the
 * remaining tools.
 */
package com.openai.models.beta.agents.sessions

import com.openai.models.beta.agents.AgentToolParam

internal object ValidateAgentTools : (List<AgentToolParam>) -> Unit {

    override fun invoke(it: List<AgentToolParam>) {
        it.forEach { tool -> tool.validate() }
    }
}
