/*
 * Function object that copies a mutable list of score levels into a new MutableList with
 * toMutableList, so later edits to either list do not reach the other.
 */
package com.openai.models.live

private object ScoreLevelListMutableFromBuilder :
    (MutableList<DecisionsDelegationUpdateConfig.Question.Score.Level>) -> MutableList<DecisionsDelegationUpdateConfig.Question.Score.Level> {

    override fun invoke(
        it: MutableList<
            DecisionsDelegationUpdateConfig.Question.Score.Level
        >
    ): MutableList<DecisionsDelegationUpdateConfig.Question.Score.Level> =
        it.toMutableList()
}
