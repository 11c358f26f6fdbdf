/*
 * Captures the String type for Jackson when reading score instructions.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

class ScoreInstructionsStringTypeReference : TypeReference<String>()
