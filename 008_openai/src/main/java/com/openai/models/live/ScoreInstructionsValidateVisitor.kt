/*
 * Validates score instructions: plain text needs no checking, while a list of input parts is
 * validated one part at a time.
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

internal class ScoreInstructionsValidateVisitor :
    DecisionTrigger.Decisions.Question.Score.Instructions.Visitor<Unit> {

    /**
     * A bare string has no nested structure to check.
     */
    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
