/*
 * Function object that hands shell environment validation to the environment's own validate.
 */
package com.openai.models.live

internal object ShellValidateEnvironment :
    (ResponsesDelegationUpdateConfig.Tool.Shell.Environment) -> Unit {

    override fun invoke(it: ResponsesDelegationUpdateConfig.Tool.Shell.Environment) {
        it.validate()
    }
}
