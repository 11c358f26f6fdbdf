package com.openai.services.blocking.admin.organization.projects.groups

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.json.JsonMapper
import com.openai.models.admin.organization.projects.groups.roles.RoleCreateResponse
import com.openai.models.admin.organization.projects.groups.roles.RoleDeleteResponse
import com.openai.models.admin.organization.projects.groups.roles.RoleListPageResponse
import com.openai.models.admin.organization.projects.groups.roles.RoleRetrieveResponse

// Response types of RoleJsonHandler1..4: create, retrieve, list, delete.
internal class RoleTypeReference1 : TypeReference<RoleCreateResponse>()

internal class RoleTypeReference2 : TypeReference<RoleRetrieveResponse>()

internal class RoleTypeReference3 : TypeReference<RoleListPageResponse>()

internal class RoleTypeReference4 : TypeReference<RoleDeleteResponse>()

internal fun roleCreateBodyBytes(jsonMapper: JsonMapper, value: Any): ByteArray =
    jsonMapper.writeValueAsBytes(value)

internal fun roleDeleteBodyBytes(jsonMapper: JsonMapper, value: Any): ByteArray =
    jsonMapper.writeValueAsBytes(value)
