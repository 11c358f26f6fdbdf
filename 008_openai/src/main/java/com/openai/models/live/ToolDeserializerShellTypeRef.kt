/*
 * Jackson type token; subclassing TypeReference keeps the generic Shell type at runtime.
 */
package com.openai.models.live

import com.fasterxml.jackson.core.type.TypeReference

internal class ToolDeserializerShellTypeRef : TypeReference<ResponsesDelegationConfig.Tool.Shell>()
