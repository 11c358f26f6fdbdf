/*
 * Function object that converts a read-only List of questions into a new MutableList with
 * toMutableList.
 */
package com.openai.models.live

private object QuestionListMutableFromBuilder :
    (List<DecisionsDelegationUpdateConfig.Question>) -> MutableList<DecisionsDelegationUpdateConfig.Question> {

    override fun invoke(it: List<DecisionsDelegationUpdateConfig.Question>): MutableList<DecisionsDelegationUpdateConfig.Question> =
        it.toMutableList()
}
