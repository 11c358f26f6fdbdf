/*
 * Mirrors ToolValidateVisitor's checks but reports a number instead of throwing. Structured
 * variants pass their own validity results straight through. Raw-JSON variants compare against the
 * same one-key objects with the same type strings.
 */
@file:Suppress("INVISIBLE_REFERENCE")
package com.openai.models.live

import com.openai.core.JsonValue

/**
 * Returns the validity score of the visited variant; constant variants score 1 when they equal
 * their expected value and 0 otherwise.
 */
internal class ToolValidityVisitor :
    ResponsesDelegationUpdateConfig.Tool.CurrentVisitor<Int> {

    /**
     * Function, shell and mcp scores come straight from the nested models, so their range is
     * whatever those validity methods return.
     */
    override fun visitFunction(function: FunctionTool) = function.validity()

    override fun visitWebSearch(webSearch: JsonValue) =
        if (webSearch == JsonValue.from(mapOf("type" to "web_search"))) 1 else 0

    override fun visitFileSearch(fileSearch: JsonValue) =
        if (fileSearch == JsonValue.from(mapOf("type" to "file_search"))) 1 else 0

    override fun visitCodeInterpreter(codeInterpreter: JsonValue) =
        if (
            codeInterpreter == JsonValue.from(mapOf("type" to "code_interpreter"))
        )
            1
        else 0

    override fun visitShell(shell: ResponsesDelegationUpdateConfig.Tool.Shell) = shell.validity()

    override fun visitImageGeneration(imageGeneration: JsonValue) =
        if (
            imageGeneration == JsonValue.from(mapOf("type" to "image_generation"))
        )
            1
        else 0

    override fun visitMcp(mcp: McpTool) = mcp.validity()

    override fun visitCustom(custom: JsonValue) =
        if (custom == JsonValue.from(mapOf("type" to "custom"))) 1 else 0

    override fun visitNamespace(namespace: JsonValue) =
        if (namespace == JsonValue.from(mapOf("type" to "namespace"))) 1 else 0

    /**
     * Matches tool_search, as in ToolValidateVisitor; for example, {"type":"tool_search"} scores 1
     * and {"type":"search"} scores 0.
     */
    override fun visitSearch(search: JsonValue) =
        if (search == JsonValue.from(mapOf("type" to "tool_search"))) 1 else 0

    override fun visitProgrammaticToolCalling(programmaticToolCalling: JsonValue) =
        if (
            programmaticToolCalling == JsonValue.from(mapOf("type" to "programmatic_tool_calling"))
        )
            1
        else 0

    override fun visitComputer(computer: JsonValue) =
        if (computer == JsonValue.from(mapOf("type" to "computer"))) 1 else 0

    override fun visitApplyPatch(applyPatch: JsonValue) =
        if (applyPatch == JsonValue.from(mapOf("type" to "apply_patch"))) 1 else 0

    /**
     * JSON that matches no variant scores 0, the same as a constant variant whose type string
     * differs; a null json also scores 0.
     */
    override fun unknown(json: JsonValue?) = 0
}
