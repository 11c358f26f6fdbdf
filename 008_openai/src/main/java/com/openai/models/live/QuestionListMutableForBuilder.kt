/*
 * Function object that hands a builder its own MutableList of questions, built as a new list by
 * toMutableList.
 */
package com.openai.models.live

private object QuestionListMutableForBuilder :
    (MutableList<DecisionsDelegationUpdateConfig.Question>) -> MutableList<DecisionsDelegationUpdateConfig.Question> {

    override fun invoke(it: MutableList<DecisionsDelegationUpdateConfig.Question>): MutableList<DecisionsDelegationUpdateConfig.Question> =
        it.toMutableList()
}
