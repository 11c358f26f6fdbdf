/*
 * Validates a decision input item by dispatching on its variant through the Visitor interface and
 * calling that variant's own validate(); returning Unit means only the validation's side effects
 * matter.
 */
package com.openai.models.decisions

/**
 * The internal constructor keeps creation inside this module, and each of the five visit methods
 * forwards to its variant.
 */
class DecisionInputItemValidator internal constructor() : DecisionInputItem.Visitor<Unit> {

    override fun visitDecisionInputMessage(decisionInputMessage: DecisionInputMessage) {
        decisionInputMessage.validate()
    }

    override fun visitFunctionCall(functionCall: DecisionInputItem.FunctionCall) {
        functionCall.validate()
    }

    override fun visitFunctionCallOutput(functionCallOutput: DecisionInputItem.FunctionCallOutput) {
        functionCallOutput.validate()
    }

    override fun visitCustomToolCall(customToolCall: DecisionInputItem.CustomToolCall) {
        customToolCall.validate()
    }

    override fun visitCustomToolCallOutput(
        customToolCallOutput: DecisionInputItem.CustomToolCallOutput
    ) {
        customToolCallOutput.validate()
    }
}
