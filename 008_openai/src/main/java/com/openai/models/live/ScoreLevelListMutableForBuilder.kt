/*
 * Function object that hands a builder its own MutableList of score levels, built as a new list by
 * toMutableList so edits stay apart from the source.
 */
package com.openai.models.live

private object ScoreLevelListMutableForBuilder :
    (MutableList<DecisionsDelegationUpdateConfig.Question.Score.Level>) -> MutableList<DecisionsDelegationUpdateConfig.Question.Score.Level> {

    override fun invoke(
        it: MutableList<DecisionsDelegationUpdateConfig.Question.Score.Level>
    ): MutableList<DecisionsDelegationUpdateConfig.Question.Score.Level> =
        it.toMutableList()
}
