/*
 * Jackson type token for user content given as a plain string.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class UserContentStringTypeRef : TypeReference<String>()
