/*
 * Jackson type token capturing JsonValue as the full deserialization target type.
 */
package com.openai.models.beta.agents

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.core.JsonValue

private class PersistedAgentToolParamJsonValueTypeRef : TypeReference<JsonValue>()
