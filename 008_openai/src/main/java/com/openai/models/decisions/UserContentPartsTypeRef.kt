/*
 * Jackson type token for user content given as a list of DecisionInputPart.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class UserContentPartsTypeRef : TypeReference<List<DecisionInputPart>>()
