/*
 * Scores the variant a delegation tool choice holds as an Int instead of throwing. As a
 * CurrentVisitor, only the visit method for the held variant runs, and its number is the result.
 * Typed param variants return whatever their own validity() reports. Raw JsonValue constant
 * variants score 1 when they equal the one-key object with their type string, and 0 otherwise. The
 * unknown case, whose JsonValue may be null, always scores 0.
 */
@file:Suppress("INVISIBLE_REFERENCE")
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.CurrentVisitor
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveAllowedToolsChoiceParam
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveFunctionToolChoiceParam
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveMcpToolChoiceParam
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveSpecificCustomToolParam
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveToolChoiceEnum

/**
 * For the constant variants, this gives 0 exactly where ToolChoiceValidateVisitor would throw and
 * 1 where it would return.
 */
internal class ToolChoiceValidityVisitor : CurrentVisitor<Int> {

    override fun visitLiveFunctionToolChoiceParam(
        liveFunctionToolChoiceParam: LiveFunctionToolChoiceParam
    ): Int = liveFunctionToolChoiceParam.validity()

    override fun visitLiveMcpToolChoiceParam(liveMcpToolChoiceParam: LiveMcpToolChoiceParam): Int =
        liveMcpToolChoiceParam.validity()

    override fun visitLiveSpecificFileSearchParam(liveSpecificFileSearchParam: JsonValue): Int =
        liveSpecificFileSearchParam.let {
            // Passing {"type":"file_search"} here gives 1. Passing {"type":"computer"} gives 0,
            // because only the file_search object matches.
            if (it == JsonValue.from(mapOf("type" to "file_search"))) {
                1
            } else {
                0
            }
        }

    override fun visitLiveSpecificWebSearchParam(liveSpecificWebSearchParam: JsonValue): Int =
        liveSpecificWebSearchParam.let {
            if (it == JsonValue.from(mapOf("type" to "web_search"))) {
                1
            } else {
                0
            }
        }

    override fun visitLiveSpecificWebSearchPreviewParam(
        liveSpecificWebSearchPreviewParam: JsonValue
    ): Int =
        liveSpecificWebSearchPreviewParam.let {
            // The whole value must equal the web_search_preview object, so the plain web_search
            // object scores 0 here.
            if (it == JsonValue.from(mapOf("type" to "web_search_preview"))) {
                1
            } else {
                0
            }
        }

    override fun visitLiveSpecificImageGenParam(liveSpecificImageGenParam: JsonValue): Int =
        liveSpecificImageGenParam.let {
            if (it == JsonValue.from(mapOf("type" to "image_generation"))) {
                1
            } else {
                0
            }
        }

    override fun visitLiveSpecificComputerParam(liveSpecificComputerParam: JsonValue): Int =
        liveSpecificComputerParam.let {
            if (it == JsonValue.from(mapOf("type" to "computer"))) {
                1
            } else {
                0
            }
        }

    override fun visitLiveSpecificCodeInterpreterParam(
        liveSpecificCodeInterpreterParam: JsonValue
    ): Int =
        liveSpecificCodeInterpreterParam.let {
            if (it == JsonValue.from(mapOf("type" to "code_interpreter"))) {
                1
            } else {
                0
            }
        }

    override fun visitLiveSpecificProgrammaticToolCallingParam(
        liveSpecificProgrammaticToolCallingParam: JsonValue
    ): Int =
        liveSpecificProgrammaticToolCallingParam.let {
            // This variant scores 1 only for the object whose type string is
            // programmatic_tool_calling.
            if (it == JsonValue.from(mapOf("type" to "programmatic_tool_calling"))) {
                1
            } else {
                0
            }
        }

    override fun visitSpecificShell(specificShell: JsonValue): Int =
        specificShell.let {
            // The shell check compares with the type string shell and does not score by the
            // parameter name.
            if (it == JsonValue.from(mapOf("type" to "shell"))) {
                1
            } else {
                0
            }
        }

    override fun visitLiveSpecificCustomToolParam(
        liveSpecificCustomToolParam: LiveSpecificCustomToolParam
    ): Int = liveSpecificCustomToolParam.validity()

    override fun visitSpecificApplyPatch(specificApplyPatch: JsonValue): Int =
        specificApplyPatch.let {
            // Passing {"type":"apply_patch"} gives 1, and any other value gives 0.
            if (it == JsonValue.from(mapOf("type" to "apply_patch"))) {
                1
            } else {
                0
            }
        }

    override fun visitLiveToolChoiceEnum(liveToolChoiceEnum: LiveToolChoiceEnum): Int =
        liveToolChoiceEnum.validity()

    override fun visitLiveAllowedToolsChoiceParam(
        liveAllowedToolsChoiceParam: LiveAllowedToolsChoiceParam
    ): Int = liveAllowedToolsChoiceParam.validity()

    /**
     * This case ignores its argument and scores 0 even when it is null, so a tool choice whose
     * JSON matched no variant counts as 0.
     */
    override fun unknown(json: JsonValue?): Int = 0
}
