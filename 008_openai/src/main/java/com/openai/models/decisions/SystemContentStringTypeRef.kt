/*
 * Jackson type token for system content given as a plain string.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class SystemContentStringTypeRef : TypeReference<String>()
