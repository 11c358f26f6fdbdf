/*
 * Gives Jackson the full type of a Predicate question for reading it from JSON.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

class DelegationConfigQuestionPredicateTypeRef : TypeReference<DecisionsDelegationConfig.Question.Predicate>()
