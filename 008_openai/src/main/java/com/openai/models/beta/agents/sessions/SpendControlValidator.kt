/*
 * Validates spend-control settings by delegating to their own validate method.
 */
package com.openai.models.beta.agents.sessions

internal object SpendControlValidator : (SessionUpdateParams.SpendControl) -> Unit {
  override fun invoke(spendControl: SessionUpdateParams.SpendControl) = spendControl.validate()
}
