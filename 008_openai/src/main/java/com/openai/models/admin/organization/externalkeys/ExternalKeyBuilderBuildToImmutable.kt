/*
 * Maps a string list to whatever toImmutable from com.openai.core returns for it.
 */
package com.openai.models.admin.organization.externalkeys

import com.openai.core.toImmutable

private object ExternalKeyBuilderBuildToImmutable : (List<String>) -> List<String> {

    override fun invoke(it: List<String>) = it.toImmutable()
}
