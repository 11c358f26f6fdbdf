/*
 * Hands Jackson a TypeReference for JsonValue, keeping the generic type at runtime.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class ToolChoiceDeserializerTypeRef6 : TypeReference<JsonValue>()
