/*
 * Jackson type token for deserializing the assistant message variant.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class DeserializerAssistantTypeRef :
    TypeReference<DecisionInputMessage.Assistant>()
