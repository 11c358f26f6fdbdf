/*
 * Jackson type token for deserializing JSON into a LiveSpecificCustomToolParam tool choice.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

internal class LiveSpecificCustomToolParamTypeReference :
  TypeReference<ResponsesDelegationUpdateConfig.ToolChoice.LiveSpecificCustomToolParam>()
