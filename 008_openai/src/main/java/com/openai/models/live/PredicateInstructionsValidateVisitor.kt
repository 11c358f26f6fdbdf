/*
 * Checks predicate instructions according to their variant: a plain string is accepted as is,
 * while a list of input parts has validate called on every part in turn.
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

internal class PredicateInstructionsValidateVisitor :
    DecisionTrigger.Decisions.Question.Predicate.Instructions.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
