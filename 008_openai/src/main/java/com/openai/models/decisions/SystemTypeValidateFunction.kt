/*
 * Function object that validates a system type value by calling its validate().
 */
package com.openai.models.decisions

internal object SystemTypeValidateFunction :
    (DecisionInputMessage.System.Type) -> Unit {

    override fun invoke(it: DecisionInputMessage.System.Type) {
        it.validate()
    }
}
