/*
 * Returns a new mutable list of score levels, so a builder can add levels without touching the
 * input list.
 */
package com.openai.models.live

internal object CopyScoreLevels :
    (List<DecisionsDelegationConfig.Question.Score.Level>) ->
        List<DecisionsDelegationConfig.Question.Score.Level> {
    override fun invoke(value: List<DecisionsDelegationConfig.Question.Score.Level>) =
        value.toMutableList()
}
