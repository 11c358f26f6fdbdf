/*
 * Builds a new mutable list of the same tools, a shallow copy that callers can edit without
 * changing the input list.
 */
package com.openai.models.beta.agents.sessions

import com.openai.models.beta.agents.AgentToolParam

internal object ToolsCopyFunction : (List<AgentToolParam>) -> List<AgentToolParam> {
  override fun invoke(tools: List<AgentToolParam>): List<AgentToolParam> = tools.toMutableList()
}
