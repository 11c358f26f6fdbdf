/*
 * Scores developer content: a string counts 1, and a list sums its parts' scores, so two parts
 * scoring 1 each give 2.
 */
package com.openai.models.decisions

import com.openai.core.JsonValue

internal class DeveloperContentValidityVisitor :
    DecisionInputMessage.Developer.Content.Visitor<Int> {

    override fun visitString(string: String) = 1

    override fun visitParts(parts: List<DecisionInputText>) =
        parts.sumOf { it.validity() }

    /**
     * Content of an unrecognized shape scores 0.
     */
    override fun unknown(json: JsonValue?) = 0
}
