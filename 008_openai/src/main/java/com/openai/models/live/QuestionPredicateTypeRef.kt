/*
 * A Jackson TypeReference whose type argument is the nested Question.Predicate type.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

internal class QuestionPredicateTypeRef :
    TypeReference<DecisionTrigger.Decisions.Question.Predicate>()
