/*
 * Gives Jackson the full JsonValue type, which erasure would otherwise hide.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class ToolChoiceDeserializerTypeRef5 : TypeReference<JsonValue>()
