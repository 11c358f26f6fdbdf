/*
 * Gives Jackson a TypeReference whose type argument, JsonValue, survives erasure for
 * deserialization.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class ToolChoiceDeserializerTypeRef9 : TypeReference<JsonValue>()
