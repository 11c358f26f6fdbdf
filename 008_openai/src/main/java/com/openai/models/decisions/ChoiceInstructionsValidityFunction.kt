/*
 * Adapts Choice.Instructions.validity() into a function object that returns its Int score.
 */
package com.openai.models.decisions

internal object ChoiceInstructionsValidityFunction : (DecisionCreateParams.Question.Choice.Instructions) -> Int {
    override fun invoke(it: DecisionCreateParams.Question.Choice.Instructions) = it.validity()
}
