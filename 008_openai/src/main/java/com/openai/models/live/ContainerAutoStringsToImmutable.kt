/*
 * Function object that returns toImmutable applied to a list of strings.
 */
package com.openai.models.live

import com.openai.core.toImmutable

private object ContainerAutoStringsToImmutable : (List<String>) -> List<String> {

    override fun invoke(it: List<String>) = it.toImmutable()
}
