/*
 * Gives an ExternalKeyCreateParams.Body the validity count of the Aws, Gcp or Azure variant it
 * holds.
 */
package com.openai.models.admin.organization.externalkeys

import com.openai.core.JsonValue

internal class ExternalKeyCreateParamsBodyValidityVisitor : ExternalKeyCreateParams.Body.Visitor<Int> {

    override fun visitAws(aws: ExternalKeyCreateParams.Body.Aws) = aws.validity()

    override fun visitGcp(gcp: ExternalKeyCreateParams.Body.Gcp) = gcp.validity()

    override fun visitAzure(azure: ExternalKeyCreateParams.Body.Azure) = azure.validity()

    /**
     * Unrecognized or null JSON scores 0, so it adds nothing to the total.
     */
    override fun unknown(json: JsonValue?) = 0
}
