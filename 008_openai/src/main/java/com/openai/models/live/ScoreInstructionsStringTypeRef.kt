/*
 * Gives Jackson a TypeReference for reading score instructions as a plain String.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

class ScoreInstructionsStringTypeRef : TypeReference<String>()
