/*
 * Gives the API-key create path its two Jackson pieces: a subclassed type token that keeps the
 * model type for readValue, and a request-value-to-bytes serializer.
 */
package com.openai.services.blocking.admin.organization.projects.serviceaccounts

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.json.JsonMapper
import com.openai.models.admin.organization.projects.serviceaccounts.apikeys.ApiKeyCreateResponse

/** Response type of ApiKeyCreateJsonHandler. */
internal class ApiKeyCreateResponseTypeReference : TypeReference<ApiKeyCreateResponse>()

internal fun apiKeyCreateBodyBytes(jsonMapper: JsonMapper, value: Any): ByteArray =
    jsonMapper.writeValueAsBytes(value)
