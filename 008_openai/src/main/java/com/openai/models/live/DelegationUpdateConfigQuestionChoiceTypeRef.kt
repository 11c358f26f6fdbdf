/*
 * Jackson TypeReference that names Question.Choice as the target type for JSON reading.
 */
package com.openai.models.live

private class DelegationUpdateConfigQuestionChoiceTypeRef :
    com.fasterxml.jackson.core.type.TypeReference<
        DecisionsDelegationUpdateConfig.Question.Choice,
    >()
