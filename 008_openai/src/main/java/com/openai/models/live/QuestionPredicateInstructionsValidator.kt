/*
 * Visitor that checks Predicate instructions: a plain string needs no checking, while a list of
 * input parts calls validate() on each part in order.
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

private class QuestionPredicateInstructionsValidator :
    DecisionsDelegationUpdateConfig.Question.Predicate.Instructions.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) {
        decisionQuestionInputParts.forEach { it.validate() }
    }
}
