/*
 * Exposes the score Instructions' validity() call as a function object returning a nullable Int
 * score.
 */
package com.openai.models.live

internal object ScoreInstructionsBestMatch :
    (DecisionsDelegationConfig.Question.Score.Instructions) -> Int? {
    override fun invoke(instructions: DecisionsDelegationConfig.Question.Score.Instructions): Int? =
        instructions.validity()
}
