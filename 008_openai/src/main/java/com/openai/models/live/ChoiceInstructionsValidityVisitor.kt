/*
 * Scores choice instructions by variant: a string gives 1, an input-part list gives the sum of its
 * parts' validity, and unknown JSON gives 0, which is also what an empty part list sums to.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

internal class ChoiceInstructionsValidityVisitor :
    DecisionTrigger.Decisions.Question.Choice.Instructions.Visitor<Int> {

    override fun visitString(string: String) = 1

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) = decisionQuestionInputParts.sumOf { it.validity() }

    override fun unknown(json: JsonValue?) = 0
}
