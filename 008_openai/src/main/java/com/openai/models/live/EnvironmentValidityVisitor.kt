/*
 * Scores a shell environment by dispatching on its matched variant and returning that variant's
 * own validity result.
 */
package com.openai.models.live

import com.openai.core.JsonValue

internal class EnvironmentValidityVisitor :
    ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Visitor<Int> {

    override fun visitLocal(
        local: ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local
    ) = local.validity()

    override fun visitContainerAuto(
        containerAuto: ResponsesDelegationUpdateConfig.Tool.Shell.Environment.ContainerAuto
    ) = containerAuto.validity()

    override fun visitContainerReference(
        containerReference: ResponsesDelegationUpdateConfig.Tool.Shell.Environment.ContainerReference
    ) = containerReference.validity()

    /**
     * JSON that matched no known environment variant scores 0; the json argument is ignored,
     * including when null.
     */
    override fun unknown(json: JsonValue?) = 0
}
