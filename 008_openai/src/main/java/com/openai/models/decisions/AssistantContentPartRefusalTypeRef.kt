/*
 * Jackson type token for the assistant refusal content part, so its full nested type stays
 * available to deserialization.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class AssistantContentPartRefusalTypeRef :
    TypeReference<
        DecisionInputMessage.Assistant.Content.UnnamedSchemaWithArrayParent0
            .Refusal
    >()
