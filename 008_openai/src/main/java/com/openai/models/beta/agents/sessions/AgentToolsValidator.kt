/*
 * Calls validate on each tool in list order; an empty list does nothing.
 */
package com.openai.models.beta.agents.sessions

import com.openai.models.beta.agents.AgentToolParam

internal object AgentToolsValidator : (List<AgentToolParam>) -> Unit {
  override fun invoke(tools: List<AgentToolParam>) = tools.forEach { it.validate() }
}
