/*
 * Scores system content: a string counts 1, a list sums its parts' scores (an empty list gives 0),
 * and an unrecognized shape counts 0.
 */
package com.openai.models.decisions

import com.openai.core.JsonValue

internal class SystemContentValidityVisitor :
    DecisionInputMessage.System.Content.Visitor<Int> {

    override fun visitString(string: String) = 1

    override fun visitParts(parts: List<DecisionInputText>) =
        parts.sumOf { it.validity() }

    override fun unknown(json: JsonValue?) = 0
}
