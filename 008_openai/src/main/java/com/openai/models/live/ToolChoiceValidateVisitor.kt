/*
 * Checks whichever variant a delegation tool choice holds and throws OpenAIInvalidDataException
 * when it is invalid. As a CurrentVisitor, only the visit method for the held variant runs.
 * Variants that carry a typed param object pass the check to that object's own validate().
 * Variants stored as raw JsonValue are fixed constants, and this class checks them by comparing
 * them with a one-key object that holds their type string. Each method returns Unit, so a passing
 * check just returns, and a failing one ends with the thrown exception.
 */
@file:Suppress("INVISIBLE_REFERENCE")
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.errors.OpenAIInvalidDataException
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.CurrentVisitor
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveAllowedToolsChoiceParam
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveFunctionToolChoiceParam
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveMcpToolChoiceParam
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveSpecificCustomToolParam
import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveToolChoiceEnum

/**
 * Holds no fields, so one instance can serve any number of checks.
 */
internal class ToolChoiceValidateVisitor : CurrentVisitor<Unit> {

    override fun visitLiveFunctionToolChoiceParam(
        liveFunctionToolChoiceParam: LiveFunctionToolChoiceParam
    ) {
        // The function param runs its own checks, and any exception from them reaches the caller
        // unchanged because nothing here catches it.
        liveFunctionToolChoiceParam.validate()
    }

    override fun visitLiveMcpToolChoiceParam(liveMcpToolChoiceParam: LiveMcpToolChoiceParam) {
        liveMcpToolChoiceParam.validate()
    }

    override fun visitLiveSpecificFileSearchParam(liveSpecificFileSearchParam: JsonValue) {
        liveSpecificFileSearchParam.let {
            // Only an exact match passes. The object {"type":"file_search"} returns normally, but
            // {"type":"web_search"} or a bare string throws, and the message includes the value
            // that was received.
            if (it != JsonValue.from(mapOf("type" to "file_search"))) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificFileSearchParam' is invalid, received $it"
                )
            }
        }
    }

    override fun visitLiveSpecificWebSearchParam(liveSpecificWebSearchParam: JsonValue) {
        liveSpecificWebSearchParam.let {
            // This uses the same exact-match rule with the type string web_search, so the
            // web_search_preview object below fails this check.
            if (it != JsonValue.from(mapOf("type" to "web_search"))) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificWebSearchParam' is invalid, received $it"
                )
            }
        }
    }

    override fun visitLiveSpecificWebSearchPreviewParam(
        liveSpecificWebSearchPreviewParam: JsonValue
    ) {
        liveSpecificWebSearchPreviewParam.let {
            if (it != JsonValue.from(mapOf("type" to "web_search_preview"))) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificWebSearchPreviewParam' is invalid, received $it"
                )
            }
        }
    }

    override fun visitLiveSpecificImageGenParam(liveSpecificImageGenParam: JsonValue) {
        liveSpecificImageGenParam.let {
            // The constant here is image_generation, not the shorter name in the parameter.
            if (it != JsonValue.from(mapOf("type" to "image_generation"))) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificImageGenParam' is invalid, received $it"
                )
            }
        }
    }

    override fun visitLiveSpecificComputerParam(liveSpecificComputerParam: JsonValue) {
        liveSpecificComputerParam.let {
            if (it != JsonValue.from(mapOf("type" to "computer"))) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificComputerParam' is invalid, received $it"
                )
            }
        }
    }

    override fun visitLiveSpecificCodeInterpreterParam(
        liveSpecificCodeInterpreterParam: JsonValue
    ) {
        liveSpecificCodeInterpreterParam.let {
            // The constant here is code_interpreter, so any object that differs from it throws.
            if (it != JsonValue.from(mapOf("type" to "code_interpreter"))) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificCodeInterpreterParam' is invalid, received $it"
                )
            }
        }
    }

    override fun visitLiveSpecificProgrammaticToolCallingParam(
        liveSpecificProgrammaticToolCallingParam: JsonValue
    ) {
        liveSpecificProgrammaticToolCallingParam.let {
            // This uses the same equality check as the other constant variants, with the type
            // string programmatic_tool_calling.
            if (it != JsonValue.from(mapOf("type" to "programmatic_tool_calling"))) {
                throw OpenAIInvalidDataException(
                    "'liveSpecificProgrammaticToolCallingParam' is invalid, received $it"
                )
            }
        }
    }

    override fun visitSpecificShell(specificShell: JsonValue) {
        specificShell.let {
            // The error message names this variant specificShell, so it follows the parameter name
            // and has no Live prefix.
            if (it != JsonValue.from(mapOf("type" to "shell"))) {
                throw OpenAIInvalidDataException("'specificShell' is invalid, received $it")
            }
        }
    }

    override fun visitLiveSpecificCustomToolParam(
        liveSpecificCustomToolParam: LiveSpecificCustomToolParam
    ) {
        // The custom tool variant carries a typed object, so, like the function and MCP variants,
        // it is checked by its own validate() and not compared with a constant.
        liveSpecificCustomToolParam.validate()
    }

    override fun visitSpecificApplyPatch(specificApplyPatch: JsonValue) {
        specificApplyPatch.let {
            // The constant for this variant is apply_patch, and any other value throws.
            if (it != JsonValue.from(mapOf("type" to "apply_patch"))) {
                throw OpenAIInvalidDataException("'specificApplyPatch' is invalid, received $it")
            }
        }
    }

    override fun visitLiveToolChoiceEnum(liveToolChoiceEnum: LiveToolChoiceEnum) {
        // This class holds no list of accepted enum values, so the enum's own validate() decides
        // whether the value passes.
        liveToolChoiceEnum.validate()
    }

    override fun visitLiveAllowedToolsChoiceParam(
        liveAllowedToolsChoiceParam: LiveAllowedToolsChoiceParam
    ) {
        // An allowed-tools choice is checked entirely by its own validate().
        // ToolChoiceModeValidator gives the Mode check inside it as a function value.
        liveAllowedToolsChoiceParam.validate()
    }
}
