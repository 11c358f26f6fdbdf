/*
 * Validates whichever variant an ExternalKeyCreateParams.Body holds by calling validate on its
 * Aws, Gcp or Azure value. An unrecognized variant falls to the Visitor's own unknown handling.
 */
package com.openai.models.admin.organization.externalkeys

internal class ExternalKeyCreateParamsBodyValidateVisitor : ExternalKeyCreateParams.Body.Visitor<Unit> {

    override fun visitAws(aws: ExternalKeyCreateParams.Body.Aws) {
        aws.validate()
    }

    override fun visitGcp(gcp: ExternalKeyCreateParams.Body.Gcp) {
        gcp.validate()
    }

    override fun visitAzure(azure: ExternalKeyCreateParams.Body.Azure) {
        azure.validate()
    }
}
