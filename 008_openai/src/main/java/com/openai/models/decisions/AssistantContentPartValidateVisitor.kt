/*
 * Visitor that validates an assistant content part by delegating to the held variant's own
 * validate(), for either output text or a refusal.
 */
package com.openai.models.decisions

internal class AssistantContentPartValidateVisitor :
    DecisionInputMessage.Assistant.Content.UnnamedSchemaWithArrayParent0
    .Visitor<Unit> {

    // Because this visitor does not override unknown, an unrecognized part falls back to whatever
    // the Visitor interface does by default.
    override fun visitOutputText(
        outputText: DecisionInputMessage.Assistant.Content
            .UnnamedSchemaWithArrayParent0.OutputText
    ) {
        outputText.validate()
    }

    override fun visitRefusal(
        refusal: DecisionInputMessage.Assistant.Content.UnnamedSchemaWithArrayParent0
            .Refusal
    ) {
        refusal.validate()
    }
}
