package com.openai.models.live

// Ranks a deserialized candidate by its validity score.
private object ScoreInstructionsBestMatches :
    (DecisionTrigger.Decisions.Question.Score.Instructions) -> Int {

    /**
     * The score is returned as-is; no tie-breaking between equal candidates happens here.
     */
    override fun invoke(
        it: DecisionTrigger.Decisions.Question.Score.Instructions
    ): Int = it.validity()
}
