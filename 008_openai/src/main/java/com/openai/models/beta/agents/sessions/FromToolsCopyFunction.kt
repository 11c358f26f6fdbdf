/*
 * Returns a new mutable list holding the same tool elements, so adding or removing entries in one
 * list leaves the other unchanged.
 */
package com.openai.models.beta.agents.sessions

import com.openai.models.beta.agents.AgentToolParam

internal object FromToolsCopyFunction :
  (List<AgentToolParam>) -> List<AgentToolParam> {
  override fun invoke(tools: List<AgentToolParam>): List<AgentToolParam> = tools.toMutableList()
}
