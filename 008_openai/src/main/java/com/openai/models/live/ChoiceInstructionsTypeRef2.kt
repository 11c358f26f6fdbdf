/*
 * A Jackson TypeReference that keeps List<DecisionQuestionInputPart>, including its element type,
 * despite generic erasure.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference
import com.openai.models.DecisionQuestionInputPart

internal class ChoiceInstructionsTypeRef2 :
    TypeReference<List<DecisionQuestionInputPart>>()
