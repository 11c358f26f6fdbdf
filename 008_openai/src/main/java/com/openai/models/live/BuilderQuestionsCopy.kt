/*
 * Makes a fresh MutableList copy of the given decision questions, so adding or removing items
 * never alters the source list.
 */
package com.openai.models.live

private object BuilderQuestionsCopy :
    (List<DecisionTrigger.Decisions.Question>) ->
        MutableList<DecisionTrigger.Decisions.Question> {

    override fun invoke(
        it: List<DecisionTrigger.Decisions.Question>
    ): MutableList<DecisionTrigger.Decisions.Question> = it.toMutableList()
}
