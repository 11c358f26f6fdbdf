/*
 * Adapts a tool-choice Mode into a plain function value, whose call only runs that mode's
 * validate().
 */
package com.openai.models.live

import com.openai.models.live.ResponsesDelegationUpdateConfig.ToolChoice.LiveAllowedToolsChoiceParam

private object ToolChoiceModeValidator : (LiveAllowedToolsChoiceParam.Mode) -> Unit {

    override fun invoke(mode: LiveAllowedToolsChoiceParam.Mode) { mode.validate() }
}
