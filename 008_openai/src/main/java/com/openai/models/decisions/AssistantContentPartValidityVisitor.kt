/*
 * Visitor that scores an assistant content part by returning the held variant's own validity()
 * count.
 */
package com.openai.models.decisions

import com.openai.core.JsonValue

internal class AssistantContentPartValidityVisitor :
    DecisionInputMessage.Assistant.Content.UnnamedSchemaWithArrayParent0
    .Visitor<Int> {

    override fun visitOutputText(
        outputText: DecisionInputMessage.Assistant.Content
            .UnnamedSchemaWithArrayParent0.OutputText
    ) = outputText.validity()

    override fun visitRefusal(
        refusal: DecisionInputMessage.Assistant.Content.UnnamedSchemaWithArrayParent0
            .Refusal
    ) = refusal.validity()

    // An unrecognized part scores 0, with null or non-null JSON alike, so it adds nothing when the
    // part scores of a list are summed.
    override fun unknown(json: JsonValue?) = 0
}
