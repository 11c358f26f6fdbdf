/*
 * Visits predicate Instructions to check their contents. A plain string passes with no checks,
 * while an input-part list calls validate() on each part in order, and an empty list passes.
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

class PredicateInstructionsValidator :
    DecisionsDelegationConfig.Question.Predicate.Instructions.Visitor<Unit> {
    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
