/*
 * Adapts Score.Instructions.validity() into a function object that returns its Int score.
 */
package com.openai.models.decisions

internal object ScoreInstructionsValidityFunction : (DecisionCreateParams.Question.Score.Instructions) -> Int {
    override fun invoke(it: DecisionCreateParams.Question.Score.Instructions) = it.validity()
}
