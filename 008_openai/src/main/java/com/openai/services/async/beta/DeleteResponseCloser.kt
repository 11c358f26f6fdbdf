/*
 * Private function object that closes each HttpResponse it is given and returns Unit.
 */
package com.openai.services.async.beta

import com.openai.core.http.HttpResponse

private object DeleteResponseCloser : (HttpResponse) -> Unit {
  override fun invoke(response: HttpResponse) {
    response.close()
  }
}
