/*
 * Jackson type token for deserializing JSON into a LiveFunctionToolChoiceParam tool choice.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

internal class LiveFunctionToolChoiceParamTypeReference :
  TypeReference<ResponsesDelegationUpdateConfig.ToolChoice.LiveFunctionToolChoiceParam>()
