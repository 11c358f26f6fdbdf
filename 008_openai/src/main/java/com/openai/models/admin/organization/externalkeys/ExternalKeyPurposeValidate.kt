/*
 * Exposes validate on ExternalKey.Purpose as a function that returns Unit.
 */
package com.openai.models.admin.organization.externalkeys

private object ExternalKeyPurposeValidate : (ExternalKey.Purpose) -> Unit {

    override fun invoke(it: ExternalKey.Purpose) {
        it.validate()
    }
}
