/*
 * Used to validate a delegation-config question. Dispatch picks the predicate, choice or score
 * branch, and since the result is Unit, a failure surfaces only as an exception from that variant.
 */
package com.openai.models.live

/**
 * Each branch only forwards to the matched variant's own validate().
 */
internal class DelegationConfigQuestionValidateVisitor : DecisionsDelegationConfig.Question.Visitor<Unit> {

    override fun visitPredicate(
        predicate: DecisionsDelegationConfig.Question.Predicate
    ) {
        predicate.validate()
    }

    override fun visitChoice(choice: DecisionsDelegationConfig.Question.Choice) {
        choice.validate()
    }

    override fun visitScore(score: DecisionsDelegationConfig.Question.Score) {
        score.validate()
    }
}
