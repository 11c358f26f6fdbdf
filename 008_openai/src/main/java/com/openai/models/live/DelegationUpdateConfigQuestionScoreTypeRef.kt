/*
 * Jackson TypeReference that names Question.Score as the target type for JSON reading.
 */
package com.openai.models.live

private class DelegationUpdateConfigQuestionScoreTypeRef :
    com.fasterxml.jackson.core.type.TypeReference<
        DecisionsDelegationUpdateConfig.Question.Score,
    >()
