/*
 * Function object that maps Choice instructions to the nullable Int returned by their validity()
 * call.
 */
package com.openai.models.live

private object ChoiceInstructionsValidityOf :
    (DecisionsDelegationUpdateConfig.Question.Choice.Instructions) -> Int? {

    override fun invoke(it: DecisionsDelegationUpdateConfig.Question.Choice.Instructions): Int? =
        it.validity()
}
