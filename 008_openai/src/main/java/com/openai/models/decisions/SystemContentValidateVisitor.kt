/*
 * Validates system content: a string is accepted unchecked, and each text part in a list validates
 * itself, so an empty list passes.
 */
package com.openai.models.decisions

internal class SystemContentValidateVisitor :
    DecisionInputMessage.System.Content.Visitor<Unit> {

    override fun visitString(string: String) {}

    override fun visitParts(parts: List<DecisionInputText>) {
        parts.forEach { it.validate() }
    }
}
