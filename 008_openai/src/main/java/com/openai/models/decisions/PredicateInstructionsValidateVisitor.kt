/*
 * Validates predicate Instructions by the form they hold. The string form is accepted as is, and
 * in the list form each DecisionQuestionInputPart checks itself.
 */
package com.openai.models.decisions

import com.openai.models.DecisionQuestionInputPart

class PredicateInstructionsValidateVisitor : DecisionCreateParams.Question.Predicate.Instructions.Visitor<Unit> {

    /**
     * Performs no check, so any string, even an empty one, is valid here.
     */
    fun validateString(string: String) {}

    /**
     * The first part that throws stops the loop, and an empty list passes.
     */
    fun validateDecisionQuestionInputParts(decisionQuestionInputParts: List<DecisionQuestionInputPart>) {
        decisionQuestionInputParts.forEach { it.validate() }
    }

    override fun visitString(string: String) = validateString(string)

    override fun visitDecisionQuestionInputParts(decisionQuestionInputParts: List<DecisionQuestionInputPart>) =
        validateDecisionQuestionInputParts(decisionQuestionInputParts)
}
