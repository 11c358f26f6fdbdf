/*
 * Function object that checks a tool choice by delegating to its validate.
 */
package com.openai.models.beta.responses

internal object ToolChoiceValidator : (BetaResponsesClientEvent.ResponseCreate.ToolChoice) -> Unit {
    override fun invoke(it: BetaResponsesClientEvent.ResponseCreate.ToolChoice) {
        it.validate()
    }
}
