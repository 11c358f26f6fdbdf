/*
 * Jackson type token for a list of assistant content parts, keeping the element type available
 * when a list is deserialized.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class AssistantContentPartsTypeRef :
    TypeReference<
        List<
            DecisionInputMessage.Assistant.Content
                .UnnamedSchemaWithArrayParent0
        >
    >()
