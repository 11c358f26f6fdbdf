/*
 * Returns a new mutable list of score levels, the same result that CopyScoreLevels gives.
 */
package com.openai.models.live

internal object MutableScoreLevelsCopy :
    (List<DecisionsDelegationConfig.Question.Score.Level>) ->
        List<DecisionsDelegationConfig.Question.Score.Level> {
    override fun invoke(value: List<DecisionsDelegationConfig.Question.Score.Level>) =
        value.toMutableList()
}
