/*
 * Function object that validates an assistant phase value by calling its validate().
 */
package com.openai.models.decisions

internal object AssistantPhaseValidateFunction :
    (DecisionInputMessage.Assistant.Phase) -> Unit {

    override fun invoke(it: DecisionInputMessage.Assistant.Phase) {
        it.validate()
    }
}
