/*
 * Captures the full generic type List<DecisionQuestionInputPart> so Jackson can deserialize choice
 * instructions given as parts.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.models.DecisionQuestionInputPart

class ChoiceInstructionsPartsTypeReference :
    TypeReference<List<DecisionQuestionInputPart>>()
