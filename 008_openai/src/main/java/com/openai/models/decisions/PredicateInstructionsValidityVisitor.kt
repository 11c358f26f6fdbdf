/*
 * Scores predicate Instructions as an Int from the form they hold.
 */
package com.openai.models.decisions

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

class PredicateInstructionsValidityVisitor : DecisionCreateParams.Question.Predicate.Instructions.Visitor<Int> {

    /**
     * A string scores 1 regardless of its content.
     */
    override fun visitString(string: String) = 1

    /**
     * Adds up each part's score, so an empty list yields 0 and parts scoring 1 and 1 yield 2.
     */
    override fun visitDecisionQuestionInputParts(decisionQuestionInputParts: List<DecisionQuestionInputPart>) =
        decisionQuestionInputParts.sumOf { it.validity() }

    /**
     * Unrecognized JSON contributes 0.
     */
    override fun unknown(json: JsonValue?) = 0
}
