/*
 * Exposes validate on an Aws body Purpose as a one-argument function that returns Unit.
 */
package com.openai.models.admin.organization.externalkeys

private object ExternalKeyCreateParamsBodyAwsPurposeValidate :
    (ExternalKeyCreateParams.Body.Aws.Purpose) -> Unit {

    override fun invoke(it: ExternalKeyCreateParams.Body.Aws.Purpose) {
        it.validate()
    }
}
