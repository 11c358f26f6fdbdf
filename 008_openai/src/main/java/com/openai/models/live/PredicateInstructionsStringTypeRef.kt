/*
 * Gives Jackson a TypeReference for reading predicate instructions as a plain String.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

class PredicateInstructionsStringTypeRef : TypeReference<String>()
