/*
 * Captures List<DecisionInputItem> as a full generic type for Jackson deserialization.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

class InputItemsTypeReference :
    TypeReference<List<DecisionInputItem>>()
