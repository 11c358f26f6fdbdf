/*
 * Scores assistant content: a string counts 1, and a parts list sums each part's score, so an
 * empty list gives 0.
 */
package com.openai.models.decisions

import com.openai.core.JsonValue

internal class AssistantContentValidityVisitor :
    DecisionInputMessage.Assistant.Content.Visitor<Int> {

    override fun visitString(string: String) = 1

    override fun visitParts(
        parts: List<DecisionInputMessage.Assistant.Content.UnnamedSchemaWithArrayParent0>
    ) = parts.sumOf { it.validity() }

    /**
     * Content of an unrecognized shape scores 0.
     */
    override fun unknown(json: JsonValue?) = 0
}
