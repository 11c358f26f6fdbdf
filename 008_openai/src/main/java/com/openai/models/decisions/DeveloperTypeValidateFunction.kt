/*
 * Function object that validates a developer type value by calling its validate().
 */
package com.openai.models.decisions

internal object DeveloperTypeValidateFunction :
    (DecisionInputMessage.Developer.Type) -> Unit {

    override fun invoke(it: DecisionInputMessage.Developer.Type) {
        it.validate()
    }
}
