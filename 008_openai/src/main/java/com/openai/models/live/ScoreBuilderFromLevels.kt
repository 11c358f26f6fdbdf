/*
 * Copies a list of score levels into a new MutableList with toMutableList, so the caller can edit
 * it without changing the input.
 */
package com.openai.models.live

private object ScoreBuilderFromLevels :
    (List<DecisionTrigger.Decisions.Question.Score.Level>) ->
        MutableList<DecisionTrigger.Decisions.Question.Score.Level> {

    override fun invoke(
        it: List<DecisionTrigger.Decisions.Question.Score.Level>
    ): MutableList<DecisionTrigger.Decisions.Question.Score.Level> = it.toMutableList()
}
