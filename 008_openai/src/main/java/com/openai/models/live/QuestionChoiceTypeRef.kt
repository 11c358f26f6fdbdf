/*
 * A Jackson TypeReference whose type argument is the nested Question.Choice type.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

internal class QuestionChoiceTypeRef :
    TypeReference<DecisionTrigger.Decisions.Question.Choice>()
