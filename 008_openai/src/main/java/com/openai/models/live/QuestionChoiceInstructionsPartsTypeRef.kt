/*
 * Jackson TypeReference that keeps the DecisionQuestionInputPart element type of a List at runtime
 * despite erasure.
 */
package com.openai.models.live

import com.openai.models.DecisionQuestionInputPart

private class QuestionChoiceInstructionsPartsTypeRef :
    com.fasterxml.jackson.core.type.TypeReference<
        List<DecisionQuestionInputPart>,
    >()
