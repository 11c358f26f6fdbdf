/*
 * Jackson type token; subclassing TypeReference keeps JsonValue as the runtime target type.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class ToolDeserializerTypeRef4 : TypeReference<JsonValue>()
