/*
 * Passes a tool list through the core toImmutable helper and returns the result typed as a plain
 * List of tools.
 */
package com.openai.models.beta.agents.sessions

import com.openai.core.toImmutable
import com.openai.models.beta.agents.AgentToolParam

internal object ToImmutableToolsFunction :
  (List<AgentToolParam>) -> List<AgentToolParam> {
  override fun invoke(tools: List<AgentToolParam>): List<AgentToolParam> = tools.toImmutable()
}
