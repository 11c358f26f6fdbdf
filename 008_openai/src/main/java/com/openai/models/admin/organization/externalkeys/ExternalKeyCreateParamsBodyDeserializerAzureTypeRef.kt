/*
 * Subclasses Jackson's TypeReference so the full type Body.Azure stays available at runtime.
 */
package com.openai.models.admin.organization.externalkeys

import com.fasterxml.jackson.core.type.TypeReference

internal class ExternalKeyCreateParamsBodyDeserializerAzureTypeRef :
    TypeReference<ExternalKeyCreateParams.Body.Azure>()
