/*
 * Jackson type token for deserializing the user message variant.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class DeserializerUserTypeRef :
    TypeReference<DecisionInputMessage.User>()
