/*
 * Jackson type token for deserializing the system message variant.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class DeserializerSystemTypeRef :
    TypeReference<DecisionInputMessage.System>()
