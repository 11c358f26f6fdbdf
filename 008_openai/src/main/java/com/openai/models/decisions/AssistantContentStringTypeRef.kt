/*
 * Jackson type token for assistant content given as a plain string.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class AssistantContentStringTypeRef : TypeReference<String>()
