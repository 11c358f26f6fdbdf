/*
 * Function object that returns the validity score of assistant content by calling its validity().
 */
package com.openai.models.decisions

internal object AssistantContentValidityFunction :
    (DecisionInputMessage.Assistant.Content) -> Int {

    override fun invoke(it: DecisionInputMessage.Assistant.Content) = it.validity()
}
