/*
 * Private function object that takes a Unit body and does nothing with it.
 */
package com.openai.services.async.beta

private object DeleteCompletionHandler : (Unit) -> Unit {
  override fun invoke(body: Unit) {}
}
