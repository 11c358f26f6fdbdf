/*
 * Jackson TypeReference carrying the plain String type for JSON reading.
 */
package com.openai.models.live

private class LiveChoiceInstructionsStringTypeRef :
    com.fasterxml.jackson.core.type.TypeReference<String>()
