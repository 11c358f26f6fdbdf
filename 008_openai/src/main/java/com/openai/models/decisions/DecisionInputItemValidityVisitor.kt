/*
 * Computes an integer validity score for a decision input item: each of the five known variants
 * reports its own validity(), and an unrecognized item, passed as its raw JSON value, scores 0.
 */
package com.openai.models.decisions

import com.openai.core.JsonValue

/**
 * The internal constructor keeps creation inside this module.
 */
class DecisionInputItemValidityVisitor internal constructor() : DecisionInputItem.Visitor<Int> {

    override fun visitDecisionInputMessage(decisionInputMessage: DecisionInputMessage): Int {
        return decisionInputMessage.validity()
    }

    override fun visitFunctionCall(functionCall: DecisionInputItem.FunctionCall): Int {
        return functionCall.validity()
    }

    override fun visitFunctionCallOutput(functionCallOutput: DecisionInputItem.FunctionCallOutput): Int {
        return functionCallOutput.validity()
    }

    override fun visitCustomToolCall(customToolCall: DecisionInputItem.CustomToolCall): Int {
        return customToolCall.validity()
    }

    override fun visitCustomToolCallOutput(
        customToolCallOutput: DecisionInputItem.CustomToolCallOutput
    ): Int {
        return customToolCallOutput.validity()
    }

    // Unrecognized variants contribute nothing to the validity score.
    override fun unknown(json: JsonValue?): Int {
        // The json argument is never read, so a null value also scores 0.
        return 0
    }
}
