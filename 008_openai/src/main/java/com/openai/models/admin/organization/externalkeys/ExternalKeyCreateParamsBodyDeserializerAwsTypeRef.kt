/*
 * Subclasses Jackson's TypeReference so the full type Body.Aws stays available at runtime.
 */
package com.openai.models.admin.organization.externalkeys

import com.fasterxml.jackson.core.type.TypeReference

internal class ExternalKeyCreateParamsBodyDeserializerAwsTypeRef :
    TypeReference<ExternalKeyCreateParams.Body.Aws>()
