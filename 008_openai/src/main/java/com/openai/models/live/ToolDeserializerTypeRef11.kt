/*
 * Jackson type token; the TypeReference subclass records JsonValue as the type to read.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class ToolDeserializerTypeRef11 : TypeReference<JsonValue>()
