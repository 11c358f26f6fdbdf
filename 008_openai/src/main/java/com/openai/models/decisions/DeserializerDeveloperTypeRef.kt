/*
 * Jackson type token for deserializing the developer message variant.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class DeserializerDeveloperTypeRef :
    TypeReference<DecisionInputMessage.Developer>()
