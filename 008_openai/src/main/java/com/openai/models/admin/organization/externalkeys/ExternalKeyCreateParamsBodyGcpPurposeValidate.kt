/*
 * Exposes validate on a Gcp body Purpose as a one-argument function that returns Unit.
 */
package com.openai.models.admin.organization.externalkeys

private object ExternalKeyCreateParamsBodyGcpPurposeValidate :
    (ExternalKeyCreateParams.Body.Gcp.Purpose) -> Unit {

    override fun invoke(it: ExternalKeyCreateParams.Body.Gcp.Purpose) {
        it.validate()
    }
}
