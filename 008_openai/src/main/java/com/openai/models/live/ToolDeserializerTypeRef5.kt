/*
 * Jackson type token that records JsonValue as the generic type to deserialize.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class ToolDeserializerTypeRef5 : TypeReference<JsonValue>()
