/*
 * Subclasses Jackson's TypeReference so the full type Body.Gcp stays available at runtime.
 */
package com.openai.models.admin.organization.externalkeys

import com.fasterxml.jackson.core.type.TypeReference

internal class ExternalKeyCreateParamsBodyDeserializerGcpTypeRef :
    TypeReference<ExternalKeyCreateParams.Body.Gcp>()
