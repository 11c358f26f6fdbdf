/*
 * Supplies Jackson with the nested Function tool type, which erasure would otherwise hide.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

internal class ToolDeserializerFunctionTypeRef :
    TypeReference<ResponsesDelegationConfig.ToolChoice.LiveAllowedToolsChoiceParam.Tool.Function>()
