/*
 * Jackson type token; subclassing TypeReference keeps the JsonValue target type at runtime.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class ToolDeserializerTypeRef : TypeReference<JsonValue>()
