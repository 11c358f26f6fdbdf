/*
 * Gives Jackson the full type of a Choice question for reading it from JSON.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

class DelegationConfigQuestionChoiceTypeRef : TypeReference<DecisionsDelegationConfig.Question.Choice>()
