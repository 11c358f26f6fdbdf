package com.openai.models.live

// Ranks a deserialized candidate by its validity score.
private object PredicateInstructionsBestMatches :
    (DecisionTrigger.Decisions.Question.Predicate.Instructions) -> Int {

    /**
     * The score is returned as-is; no tie-breaking between equal candidates happens here.
     */
    override fun invoke(
        it: DecisionTrigger.Decisions.Question.Predicate.Instructions
    ): Int = it.validity()
}
