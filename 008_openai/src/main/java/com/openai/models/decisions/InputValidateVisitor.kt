/*
 * Validates a request Input by its form. A string passes unchecked, and each DecisionInputItem in
 * a list runs validate().
 */
package com.openai.models.decisions

class InputValidateVisitor : DecisionCreateParams.Input.Visitor<Unit> {

    fun validateString(string: String) {}

    /**
     * An empty list passes, and any item that throws stops the check.
     */
    fun validateDecisionInputItems(decisionInputItems: List<DecisionInputItem>) {
        decisionInputItems.forEach { it.validate() }
    }

    override fun visitString(string: String) = validateString(string)

    override fun visitDecisionInputItems(decisionInputItems: List<DecisionInputItem>) =
        validateDecisionInputItems(decisionInputItems)
}
