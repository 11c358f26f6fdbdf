package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

/**
 * Jackson type token for decoding a Predicate question.
 */
class QuestionPredicateTypeRef : TypeReference<DecisionsDelegationConfig.Question.Predicate>()
