/*
 * Returns a new mutable list of questions, the same result that CopyQuestions gives.
 */
package com.openai.models.live

internal object MutableQuestionsCopy :
    (List<DecisionsDelegationConfig.Question>) -> List<DecisionsDelegationConfig.Question> {
    override fun invoke(value: List<DecisionsDelegationConfig.Question>) = value.toMutableList()
}
