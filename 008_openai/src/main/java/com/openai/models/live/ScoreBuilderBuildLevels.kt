/*
 * Turns a mutable list of score levels into a read-only List by passing it to toImmutable; this
 * object is private and keeps no state.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object ScoreBuilderBuildLevels :
    (MutableList<DecisionTrigger.Decisions.Question.Score.Level>) ->
        List<DecisionTrigger.Decisions.Question.Score.Level> {

    override fun invoke(
        it: MutableList<DecisionTrigger.Decisions.Question.Score.Level>
    ): List<DecisionTrigger.Decisions.Question.Score.Level> = it.toImmutable()
}
