/*
 * Copies a string list into a new, separate mutable list using toMutableList.
 */
package com.openai.models.admin.organization.externalkeys

private object ExternalKeyBuilderFromCopy : (List<String>) -> MutableList<String> {

    override fun invoke(it: List<String>): MutableList<String> = it.toMutableList()
}
