/*
 * Lets Jackson deserialize into JsonValue through a subclass that keeps the type argument.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class ToolChoiceDeserializerTypeRef7 : TypeReference<JsonValue>()
