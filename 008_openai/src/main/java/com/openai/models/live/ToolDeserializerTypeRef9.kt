package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

/**
 * Gives Jackson a concrete JsonValue type token instead of raw Object.
 */
internal class ToolDeserializerTypeRef9 : TypeReference<JsonValue>()
