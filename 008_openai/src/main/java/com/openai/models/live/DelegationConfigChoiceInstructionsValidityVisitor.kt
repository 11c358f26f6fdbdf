/*
 * Scores choice Instructions by their form. A plain string counts 1, and an input-part list sums
 * each part's validity(), so two parts scoring 1 each give 2 and an empty list gives 0. An unknown
 * JSON shape counts 0.
 */
package com.openai.models.live

import com.openai.core.JsonValue
import com.openai.models.DecisionQuestionInputPart

class DelegationConfigChoiceInstructionsValidityVisitor :
    DecisionsDelegationConfig.Question.Choice.Instructions.Visitor<Int> {
    override fun visitString(string: String) = 1

    override fun visitDecisionQuestionInputParts(
        decisionQuestionInputParts: List<DecisionQuestionInputPart>
    ) = decisionQuestionInputParts.sumOf { it.validity() }

    override fun unknown(json: JsonValue?) = 0
}
