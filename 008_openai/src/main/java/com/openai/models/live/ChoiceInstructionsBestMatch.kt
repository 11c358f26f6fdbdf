/*
 * Exposes the choice Instructions' validity() call as a function object returning a nullable Int
 * score.
 */
package com.openai.models.live

internal object ChoiceInstructionsBestMatch :
    (DecisionsDelegationConfig.Question.Choice.Instructions) -> Int? {
    override fun invoke(instructions: DecisionsDelegationConfig.Question.Choice.Instructions): Int? =
        instructions.validity()
}
