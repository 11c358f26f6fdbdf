/*
 * Function object that copies a string list into a new mutable list.
 */
package com.openai.models.live

private object ContainerAutoFromCopy : (List<String>) -> List<String> {

    override fun invoke(it: List<String>) = it.toMutableList()
}
