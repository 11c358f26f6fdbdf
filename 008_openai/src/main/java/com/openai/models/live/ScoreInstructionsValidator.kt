/*
 * Validates score instructions: plain string instructions need no further checks, while a list of
 * input parts has validate() called on each part in list order.
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

internal class ScoreInstructionsValidator : DecisionsDelegationConfig.Question.Score.Instructions.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
