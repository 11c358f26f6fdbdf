/*
 * Counts the validity of score instructions. A plain string counts 1, and a list of input parts
 * sums each part's validity.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

internal class ScoreInstructionsValidityVisitor :
    DecisionTrigger.Decisions.Question.Score.Instructions.Visitor<Int> {

    override fun visitString(string: String): Int = 1

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ): Int = decisionQuestionInputParts.sumOf { it.validity() }

    /**
     * Unrecognised JSON counts 0.
     */
    override fun unknown(json: JsonValue?): Int = 0
}
