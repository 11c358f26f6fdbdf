/*
 * Sends a string list through the library's toImmutable helper and returns the result as a List.
 */
package com.openai.models.beta.responses

import com.openai.core.toImmutable

private object ToImmutableStringList : (List<String>) -> List<String> {

    override fun invoke(it: List<String>): List<String> = it.toImmutable()
}
