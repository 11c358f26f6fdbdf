/*
 * Jackson type token that captures JsonValue's generic type for deserialization.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

internal class JsonValueTypeReference10 : TypeReference<JsonValue>()
