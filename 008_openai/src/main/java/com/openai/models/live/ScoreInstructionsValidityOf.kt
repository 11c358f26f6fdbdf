/*
 * Function object that maps Score instructions to the nullable Int returned by their validity()
 * call.
 */
package com.openai.models.live

private object ScoreInstructionsValidityOf :
    (DecisionsDelegationUpdateConfig.Question.Score.Instructions) -> Int? {

    override fun invoke(it: DecisionsDelegationUpdateConfig.Question.Score.Instructions): Int? =
        it.validity()
}
