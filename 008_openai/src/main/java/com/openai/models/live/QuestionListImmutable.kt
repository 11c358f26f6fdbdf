/*
 * Function object that turns a builder's mutable list of questions into a List through the core
 * toImmutable helper.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object QuestionListImmutable :
    (MutableList<DecisionsDelegationUpdateConfig.Question>) -> List<DecisionsDelegationUpdateConfig.Question> {

    override fun invoke(
        it: MutableList<DecisionsDelegationUpdateConfig.Question>
    ): List<DecisionsDelegationUpdateConfig.Question> = it.toImmutable()
}
