/*
 * Preserves the JsonValue type argument for Jackson, since erasure drops plain generics.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class ToolChoiceDeserializerTypeRef8 : TypeReference<JsonValue>()
