/*
 * A Jackson TypeReference subclass whose superclass type argument records String.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

internal class ChoiceInstructionsTypeRef1 :
    TypeReference<String>()
