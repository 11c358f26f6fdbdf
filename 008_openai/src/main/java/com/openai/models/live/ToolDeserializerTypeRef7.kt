package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

/**
 * Jackson type token; subclassing TypeReference records JsonValue as the type to read.
 */
internal class ToolDeserializerTypeRef7 : TypeReference<JsonValue>()
