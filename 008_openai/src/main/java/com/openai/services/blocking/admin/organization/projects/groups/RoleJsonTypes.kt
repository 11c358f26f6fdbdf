/*
 * Holds the Jackson type tokens the role handlers pass to readValue, one per response model, and
 * two helpers that turn a request value into JSON bytes through the given mapper. A TypeReference
 * is subclassed so that its full generic type survives to runtime for Jackson to bind against.
 */
package com.openai.services.blocking.admin.organization.projects.groups

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.json.JsonMapper
import com.openai.models.admin.organization.projects.groups.roles.RoleCreateResponse
import com.openai.models.admin.organization.projects.groups.roles.RoleDeleteResponse
import com.openai.models.admin.organization.projects.groups.roles.RoleListPageResponse
import com.openai.models.admin.organization.projects.groups.roles.RoleRetrieveResponse

// Response types of Role{Create,Retrieve,List,Delete}JsonHandler.
internal class RoleCreateResponseTypeReference : TypeReference<RoleCreateResponse>()

internal class RoleRetrieveResponseTypeReference : TypeReference<RoleRetrieveResponse>()

internal class RoleListPageResponseTypeReference : TypeReference<RoleListPageResponse>()

internal class RoleDeleteResponseTypeReference : TypeReference<RoleDeleteResponse>()

/**
 * Both helpers only call writeValueAsBytes, so a serialization failure escapes as Jackson's own
 * exception, not wrapped the way the handlers wrap read failures.
 */
internal fun roleCreateBodyBytes(jsonMapper: JsonMapper, value: Any): ByteArray =
    jsonMapper.writeValueAsBytes(value)

internal fun roleDeleteBodyBytes(jsonMapper: JsonMapper, value: Any): ByteArray =
    jsonMapper.writeValueAsBytes(value)
