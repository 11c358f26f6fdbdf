/*
 * Function object that turns a builder's mutable list of score levels into a List through the core
 * toImmutable helper, the step that finishes the builder's work on that list.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object ScoreLevelListImmutable :
    (MutableList<DecisionsDelegationUpdateConfig.Question.Score.Level>) -> List<DecisionsDelegationUpdateConfig.Question.Score.Level> {

    override fun invoke(
        it: MutableList<DecisionsDelegationUpdateConfig.Question.Score.Level>
    ): List<DecisionsDelegationUpdateConfig.Question.Score.Level> = it.toImmutable()
}
