/*
 * Scores an Input as an Int. A string counts 1, a list sums its items' scores, and an unknown
 * shape counts 0.
 */
package com.openai.models.decisions

import com.openai.core.JsonValue

class InputValidityVisitor : DecisionCreateParams.Input.Visitor<Int> {

    override fun visitString(string: String) = 1

    /**
     * Two items scoring 1 and 0 give 1.
     */
    override fun visitDecisionInputItems(decisionInputItems: List<DecisionInputItem>) =
        decisionInputItems.sumOf { it.validity() }

    override fun unknown(json: JsonValue?) = 0
}
