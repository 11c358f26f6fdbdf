/*
 * Exposes the predicate Instructions' validity() call as a function object returning a nullable
 * Int score.
 */
package com.openai.models.live

internal object PredicateInstructionsBestMatch :
    (DecisionsDelegationConfig.Question.Predicate.Instructions) -> Int? {
    override fun invoke(instructions: DecisionsDelegationConfig.Question.Predicate.Instructions): Int? =
        instructions.validity()
}
