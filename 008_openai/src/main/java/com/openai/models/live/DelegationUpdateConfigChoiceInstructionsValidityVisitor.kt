/*
 * Visitor that scores Choice instructions: a plain string counts 1, a list of input parts sums
 * each part's validity(), and unknown JSON counts 0.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

private class DelegationUpdateConfigChoiceInstructionsValidityVisitor :
    DecisionsDelegationUpdateConfig.Question.Choice.Instructions.Visitor<Int> {

    override fun visitString(string: String): Int = 1

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ): Int =
        decisionQuestionInputParts.sumOf {
            // An empty parts list sums to 0, the same as unknown JSON; two parts scoring 1 each
            // total 2.
            it.validity()
        }

    override fun unknown(json: JsonValue?): Int = 0
}
