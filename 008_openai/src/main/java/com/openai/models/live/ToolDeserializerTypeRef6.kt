/*
 * Jackson type token; the TypeReference subclass keeps the JsonValue type at runtime.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

/**
 * Jackson type token that keeps the JsonValue target type available at runtime.
 */
internal class ToolDeserializerTypeRef6 : TypeReference<JsonValue>()
