/*
 * A Jackson TypeReference whose type argument is the nested Question.Score type.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

internal class QuestionScoreTypeRef :
    TypeReference<DecisionTrigger.Decisions.Question.Score>()
