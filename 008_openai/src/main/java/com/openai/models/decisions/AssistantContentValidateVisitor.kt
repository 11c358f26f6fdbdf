/*
 * Validates assistant content of either shape, so the caller need not check which one it holds.
 */
package com.openai.models.decisions

internal class AssistantContentValidateVisitor :
    DecisionInputMessage.Assistant.Content.Visitor<Unit> {

    /**
     * A plain string has no structure to check, so it is accepted as is.
     */
    override fun visitString(string: String) {}

    override fun visitParts(
        parts: List<DecisionInputMessage.Assistant.Content.UnnamedSchemaWithArrayParent0>
    ) {
        // Each part validates itself in list order, and an empty list passes with no checks.
        parts.forEach { it.validate() }
    }
}
