/*
 * Applies the same checks to PersistedAgentTool variants. Nested objects run their own validate(),
 * which may throw. The tool_search and automations variants must equal their exact one-key JSON
 * objects, or an OpenAIInvalidDataException reporting the received value is thrown.
 */
package com.openai.models.beta.agents

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException

private class PersistedAgentToolValidateVisitor : PersistedAgentTool.Visitor<Unit> {

    override fun visitFunction(function: PersistedAgentTool.Function) {
        function.validate()
    }

    /**
     * Any difference, such as an added key or a different type string, fails the equality and
     * throws.
     */
    override fun visitToolSearch(toolSearch: JsonValue) {
        toolSearch.let {
            if (it != JsonValue.from(mapOf("type" to "tool_search"))) {
                throw OpenAIInvalidDataException("'toolSearch' is invalid, received $it")
            }
        }
    }

    override fun visitProgrammaticToolCalling(
        programmaticToolCalling: PersistedAgentTool.ProgrammaticToolCalling
    ) {
        programmaticToolCalling.validate()
    }

    override fun visitMcp(mcp: PersistedAgentTool.Mcp) {
        mcp.validate()
    }

    override fun visitWebSearch(webSearch: PersistedAgentTool.WebSearch) {
        webSearch.validate()
    }

    override fun visitComputerUse(computerUse: PersistedAgentTool.ComputerUse) {
        computerUse.validate()
    }

    /**
     * Expects exactly {"type":"automations"}, nothing more.
     */
    override fun visitAutomations(automations: JsonValue) {
        automations.let {
            if (it != JsonValue.from(mapOf("type" to "automations"))) {
                throw OpenAIInvalidDataException("'automations' is invalid, received $it")
            }
        }
    }
}
