/*
 * Passes the score level list through the core toImmutable() helper, so the levels can be stored
 * in read-only form as one function object.
 */
package com.openai.models.live

import com.openai.core.toImmutable

internal object ImmutableScoreLevels :
    (List<DecisionsDelegationConfig.Question.Score.Level>) ->
        List<DecisionsDelegationConfig.Question.Score.Level> {
    override fun invoke(value: List<DecisionsDelegationConfig.Question.Score.Level>) =
        value.toImmutable()
}
