/*
 * Counts how valid a PersistedAgentTool variant is without throwing. It delegates to each nested
 * object's validity() and gives the constant variants 1 for an exact match or 0.
 */
package com.openai.models.beta.agents

import com.openai.core.JsonValue

private class PersistedAgentToolValidityVisitor : PersistedAgentTool.Visitor<Int> {

    override fun visitFunction(function: PersistedAgentTool.Function) = function.validity()

    /**
     * An exact {"type":"tool_search"} gives 1; anything else, including extra fields, gives 0.
     */
    override fun visitToolSearch(toolSearch: JsonValue) =
        toolSearch.let { if (it == JsonValue.from(mapOf("type" to "tool_search"))) 1 else 0 }

    override fun visitProgrammaticToolCalling(
        programmaticToolCalling: PersistedAgentTool.ProgrammaticToolCalling
    ) = programmaticToolCalling.validity()

    override fun visitMcp(mcp: PersistedAgentTool.Mcp) = mcp.validity()

    override fun visitWebSearch(webSearch: PersistedAgentTool.WebSearch) = webSearch.validity()

    override fun visitComputerUse(computerUse: PersistedAgentTool.ComputerUse) =
        computerUse.validity()

    override fun visitAutomations(automations: JsonValue) =
        automations.let { if (it == JsonValue.from(mapOf("type" to "automations"))) 1 else 0 }

    /**
     * JSON matching no known variant scores 0.
     */
    override fun unknown(json: JsonValue?) = 0
}
