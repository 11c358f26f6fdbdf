/*
 * Builds a fresh mutable copy of the given string list and returns it typed as List.
 */
package com.openai.models.beta.responses

private object FromToMutableList : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toMutableList()
}
