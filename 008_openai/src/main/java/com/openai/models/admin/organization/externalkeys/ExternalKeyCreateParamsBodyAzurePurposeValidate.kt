/*
 * Exposes validate on an Azure body Purpose as a one-argument function that returns Unit.
 */
package com.openai.models.admin.organization.externalkeys

private object ExternalKeyCreateParamsBodyAzurePurposeValidate :
    (ExternalKeyCreateParams.Body.Azure.Purpose) -> Unit {

    override fun invoke(it: ExternalKeyCreateParams.Body.Azure.Purpose) {
        it.validate()
    }
}
