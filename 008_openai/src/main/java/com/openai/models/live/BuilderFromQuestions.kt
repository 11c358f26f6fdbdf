/*
 * Copies a list of decision questions into a new MutableList with toMutableList, so the input list
 * stays untouched.
 */
package com.openai.models.live

private object BuilderFromQuestions :
    (List<DecisionTrigger.Decisions.Question>) ->
        MutableList<DecisionTrigger.Decisions.Question> {

    override fun invoke(
        it: List<DecisionTrigger.Decisions.Question>
    ): MutableList<DecisionTrigger.Decisions.Question> = it.toMutableList()
}
