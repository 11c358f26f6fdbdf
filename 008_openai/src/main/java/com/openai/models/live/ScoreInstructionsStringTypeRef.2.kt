package com.openai.models.live

/**
 * Jackson type token for reading score instructions as a plain string.
 */
private class ScoreInstructionsStringTypeRef :
    com.fasterxml.jackson.core.type.TypeReference<String>()
