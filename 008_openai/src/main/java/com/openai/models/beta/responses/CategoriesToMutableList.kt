/*
 * Copies a list of strings into a new mutable list, returned under the read-only List type.
 */
package com.openai.models.beta.responses

private object CategoriesToMutableList : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
