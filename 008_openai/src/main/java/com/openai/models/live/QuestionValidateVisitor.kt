/*
 * Validates a question by dispatching to whichever of its predicate, choice or score forms it
 * holds, then calling that form's own validate method.
 */
package com.openai.models.live

internal class QuestionValidateVisitor : DecisionTrigger.Decisions.Question.Visitor<Unit> {

    override fun visitPredicate(predicate: DecisionTrigger.Decisions.Question.Predicate) {
        predicate.validate()
    }

    override fun visitChoice(choice: DecisionTrigger.Decisions.Question.Choice) {
        choice.validate()
    }

    override fun visitScore(score: DecisionTrigger.Decisions.Question.Score) {
        score.validate()
    }
}
