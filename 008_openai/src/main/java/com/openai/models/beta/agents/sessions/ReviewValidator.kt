/*
 * Validates a review by delegating to its own validate method, returning nothing.
 */
package com.openai.models.beta.agents.sessions

internal object ReviewValidator : (SessionUpdateParams.Review) -> Unit {
  override fun invoke(review: SessionUpdateParams.Review) { review.validate() }
}
