/*
 * Returns a new mutable list of the given questions, so appending never changes the caller's list.
 */
package com.openai.models.live

internal object CopyQuestions :
    (List<DecisionsDelegationConfig.Question>) -> List<DecisionsDelegationConfig.Question> {
    override fun invoke(value: List<DecisionsDelegationConfig.Question>) = value.toMutableList()
}
