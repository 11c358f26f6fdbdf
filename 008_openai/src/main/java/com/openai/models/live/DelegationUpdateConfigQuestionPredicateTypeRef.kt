/*
 * Jackson TypeReference that names Question.Predicate as the target type for JSON reading.
 */
package com.openai.models.live

private class DelegationUpdateConfigQuestionPredicateTypeRef :
    com.fasterxml.jackson.core.type.TypeReference<
        DecisionsDelegationUpdateConfig.Question.Predicate,
    >()
