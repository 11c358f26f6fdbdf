package com.openai.models.live

/**
 * Jackson type token for deserializing the Score form of a question.
 */
private class QuestionScoreTypeRef :
    com.fasterxml.jackson.core.type.TypeReference<
        DecisionsDelegationUpdateConfig.Question.Score,
    >()
