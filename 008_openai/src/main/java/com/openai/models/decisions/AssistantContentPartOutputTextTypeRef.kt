/*
 * Jackson type token for the assistant output-text content part, so its generic type survives
 * erasure at runtime.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class AssistantContentPartOutputTextTypeRef :
    TypeReference<
        DecisionInputMessage.Assistant.Content.UnnamedSchemaWithArrayParent0
            .OutputText
    >()
