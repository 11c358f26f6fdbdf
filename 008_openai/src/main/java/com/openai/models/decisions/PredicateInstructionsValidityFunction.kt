/*
 * Adapts Predicate.Instructions.validity() into a function object so it can be passed where an
 * Int-returning lambda is expected.
 */
package com.openai.models.decisions

internal object PredicateInstructionsValidityFunction : (DecisionCreateParams.Question.Predicate.Instructions) -> Int {
    override fun invoke(it: DecisionCreateParams.Question.Predicate.Instructions) = it.validity()
}
