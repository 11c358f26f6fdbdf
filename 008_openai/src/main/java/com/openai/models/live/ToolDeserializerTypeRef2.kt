/*
 * Jackson type token that keeps the JsonValue target type available at runtime.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class ToolDeserializerTypeRef2 : TypeReference<JsonValue>()
