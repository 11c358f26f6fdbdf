/*
 * Function object that validates an assistant type value by calling its validate().
 */
package com.openai.models.decisions

internal object AssistantTypeValidateFunction :
    (DecisionInputMessage.Assistant.Type) -> Unit {

    override fun invoke(it: DecisionInputMessage.Assistant.Type) {
        it.validate()
    }
}
