/*
 * Copies a string list into a new mutable list with toMutableList, so edits to the copy leave the
 * input unchanged.
 */
package com.openai.models.admin.organization.externalkeys

private object ExternalKeyBuilderApiProjectIdsCopy : (List<String>) -> MutableList<String> {

    override fun invoke(it: List<String>): MutableList<String> = it.toMutableList()
}
