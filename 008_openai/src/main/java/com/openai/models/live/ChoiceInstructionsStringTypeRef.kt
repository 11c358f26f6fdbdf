/*
 * Gives Jackson a TypeReference for reading choice instructions as a plain String.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

class ChoiceInstructionsStringTypeRef : TypeReference<String>()
