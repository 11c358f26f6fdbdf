/*
 * Counts the valid pieces of score instructions: a plain string counts as exactly one, while a
 * list of input parts counts the sum of each part's validity().
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

internal class DelegationConfigScoreInstructionsValidityVisitor : DecisionsDelegationConfig.Question.Score.Instructions.Visitor<Int> {

    override fun visitString(string: String) = 1

    /**
     * An empty list sums to 0, the same result as unknown input.
     */
    override fun visitDecisionQuestionInputParts(decisionQuestionInputParts: List<DecisionQuestionInputPart>) =
        decisionQuestionInputParts.sumOf { it.validity() }

    override fun unknown(json: JsonValue?) = 0
}
