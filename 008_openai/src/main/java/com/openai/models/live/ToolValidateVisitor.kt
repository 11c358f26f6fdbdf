/*
 * Checks one tool of the delegation update config, variant by variant. Variants that carry
 * structured models (function, shell, mcp) delegate to their own validate. Variants held as raw
 * JSON must equal a one-key object whose "type" holds a fixed string. A mismatch throws
 * OpenAIInvalidDataException that names the variant and echoes the received JSON. Nothing is
 * returned, so a normal return means the visited variant passed, and ToolValidityVisitor repeats
 * the same comparisons as a 1-or-0 score.
 */
@file:Suppress("INVISIBLE_REFERENCE")
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException

/** Validates the visited variant, throwing if a constant variant differs from its expected value. */
internal class ToolValidateVisitor :
    ResponsesDelegationUpdateConfig.Tool.CurrentVisitor<Unit> {

    /**
     * Structured variants delegate, so any error comes from the model's own validate rather than
     * from an equality check here.
     */
    override fun visitFunction(function: FunctionTool) {
        function.validate()
    }

    override fun visitWebSearch(webSearch: JsonValue) {
        // The || short-circuits: when the equality is true the throw is skipped, and otherwise the
        // throw, typed Nothing, raises the exception. For example, {"type":"file_search"} arriving
        // here fails because its type string differs.
        webSearch == JsonValue.from(mapOf("type" to "web_search")) ||
            throw OpenAIInvalidDataException("'webSearch' is invalid, received $webSearch")
    }

    override fun visitFileSearch(fileSearch: JsonValue) {
        fileSearch == JsonValue.from(mapOf("type" to "file_search")) ||
            throw OpenAIInvalidDataException("'fileSearch' is invalid, received $fileSearch")
    }

    override fun visitCodeInterpreter(codeInterpreter: JsonValue) {
        codeInterpreter == JsonValue.from(mapOf("type" to "code_interpreter")) ||
            throw OpenAIInvalidDataException(
                "'codeInterpreter' is invalid, received $codeInterpreter",
            )
    }

    override fun visitShell(shell: ResponsesDelegationUpdateConfig.Tool.Shell) {
        shell.validate()
    }

    override fun visitImageGeneration(imageGeneration: JsonValue) {
        imageGeneration == JsonValue.from(mapOf("type" to "image_generation")) ||
            throw OpenAIInvalidDataException(
                "'imageGeneration' is invalid, received $imageGeneration",
            )
    }

    override fun visitMcp(mcp: McpTool) {
        mcp.validate()
    }

    override fun visitCustom(custom: JsonValue) {
        custom == JsonValue.from(mapOf("type" to "custom")) ||
            throw OpenAIInvalidDataException("'custom' is invalid, received $custom")
    }

    override fun visitNamespace(namespace: JsonValue) {
        namespace == JsonValue.from(mapOf("type" to "namespace")) ||
            throw OpenAIInvalidDataException("'namespace' is invalid, received $namespace")
    }

    override fun visitSearch(search: JsonValue) {
        // The expected type string is tool_search, not search, so {"type":"search"} is rejected
        // here.
        search == JsonValue.from(mapOf("type" to "tool_search")) ||
            throw OpenAIInvalidDataException("'search' is invalid, received $search")
    }

    override fun visitProgrammaticToolCalling(programmaticToolCalling: JsonValue) {
        // The same pattern holds for every raw-JSON variant: only an exact match on the expected
        // object avoids the exception.
        programmaticToolCalling == JsonValue.from(mapOf("type" to "programmatic_tool_calling")) ||
            throw OpenAIInvalidDataException(
                "'programmaticToolCalling' is invalid, received $programmaticToolCalling",
            )
    }

    override fun visitComputer(computer: JsonValue) {
        computer == JsonValue.from(mapOf("type" to "computer")) ||
            throw OpenAIInvalidDataException("'computer' is invalid, received $computer")
    }

    override fun visitApplyPatch(applyPatch: JsonValue) {
        applyPatch == JsonValue.from(mapOf("type" to "apply_patch")) ||
            throw OpenAIInvalidDataException("'applyPatch' is invalid, received $applyPatch")
    }
}
