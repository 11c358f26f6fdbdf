/*
 * Function object that maps Predicate instructions to the nullable Int returned by their
 * validity() call.
 */
package com.openai.models.live

private object QuestionPredicateInstructionsValidityOf :
    (DecisionsDelegationUpdateConfig.Question.Predicate.Instructions) -> Int? {

    override fun invoke(it: DecisionsDelegationUpdateConfig.Question.Predicate.Instructions): Int? =
        it.validity()
}
