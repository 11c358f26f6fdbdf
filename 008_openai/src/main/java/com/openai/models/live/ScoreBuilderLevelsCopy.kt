/*
 * Creates a fresh MutableList holding the given score levels; later additions or removals on it
 * never change the source list.
 */
package com.openai.models.live

private object ScoreBuilderLevelsCopy :
    (List<DecisionTrigger.Decisions.Question.Score.Level>) ->
        MutableList<DecisionTrigger.Decisions.Question.Score.Level> {

    override fun invoke(
        it: List<DecisionTrigger.Decisions.Question.Score.Level>
    ): MutableList<DecisionTrigger.Decisions.Question.Score.Level> = it.toMutableList()
}
