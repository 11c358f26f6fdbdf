/*
 * Maps each question variant to that variant's own validity() count, so a caller gets one integer
 * without branching on the variant itself.
 */
package com.openai.models.live

import com.openai.core.JsonValue

internal class DelegationConfigQuestionValidityVisitor : DecisionsDelegationConfig.Question.Visitor<Int> {

    override fun visitPredicate(
        predicate: DecisionsDelegationConfig.Question.Predicate
    ) = predicate.validity()

    override fun visitChoice(choice: DecisionsDelegationConfig.Question.Choice) =
        choice.validity()

    override fun visitScore(score: DecisionsDelegationConfig.Question.Score) = score.validity()

    /**
     * Unrecognized or absent JSON adds nothing to the count.
     */
    override fun unknown(json: JsonValue?) = 0
}
