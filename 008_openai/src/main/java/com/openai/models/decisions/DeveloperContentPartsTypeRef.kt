/*
 * Jackson type token for developer content given as a list of DecisionInputText.
 */
package com.openai.models.decisions

import com.fasterxml.jackson.core.type.TypeReference

internal class DeveloperContentPartsTypeRef :
    TypeReference<List<DecisionInputText>>()
