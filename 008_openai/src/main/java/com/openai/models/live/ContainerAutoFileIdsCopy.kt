/*
 * Function object that returns a new mutable copy of a list of strings.
 */
package com.openai.models.live

private object ContainerAutoFileIdsCopy : (List<String>) -> List<String> {

    override fun invoke(it: List<String>) = it.toMutableList()
}
