/*
 * Measures a question's validity by asking whichever predicate, choice or score form it holds for
 * its own validity count.
 */
package com.openai.models.live

import com.openai.core.JsonValue

internal class QuestionValidityVisitor : DecisionTrigger.Decisions.Question.Visitor<Int> {

    override fun visitPredicate(predicate: DecisionTrigger.Decisions.Question.Predicate): Int =
        predicate.validity()

    override fun visitChoice(choice: DecisionTrigger.Decisions.Question.Choice): Int =
        choice.validity()

    override fun visitScore(score: DecisionTrigger.Decisions.Question.Score): Int =
        score.validity()

    /**
     * JSON that matched no known form scores 0, so it adds nothing to the count.
     */
    override fun unknown(json: JsonValue?): Int = 0
}
