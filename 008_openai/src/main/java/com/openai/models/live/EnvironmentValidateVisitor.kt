/*
 * Validates a shell environment by dispatching on its variant and calling that variant's own
 * validate; nothing is returned, so a failure can only surface as an exception from validate.
 */
package com.openai.models.live

internal class EnvironmentValidateVisitor :
    ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Visitor<Unit> {

    override fun visitLocal(
        local: ResponsesDelegationUpdateConfig.Tool.Shell.Environment.Local
    ) {
        local.validate()
    }

    override fun visitContainerAuto(
        containerAuto: ResponsesDelegationUpdateConfig.Tool.Shell.Environment.ContainerAuto
    ) {
        containerAuto.validate()
    }

    override fun visitContainerReference(
        containerReference: ResponsesDelegationUpdateConfig.Tool.Shell.Environment.ContainerReference
    ) {
        containerReference.validate()
    }
}
