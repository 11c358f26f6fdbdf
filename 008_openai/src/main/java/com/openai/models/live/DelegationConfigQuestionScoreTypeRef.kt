/*
 * Gives Jackson the full type of a Score question for reading it from JSON.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

class DelegationConfigQuestionScoreTypeRef : TypeReference<DecisionsDelegationConfig.Question.Score>()
