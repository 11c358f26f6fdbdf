/*
 * Creates a ProxyRequest from criteria, so callers can obtain requests through an injectable
 * factory.
 */
package com.company.core.util;

import com.company.core.data.GateCriteria;

public interface ProxyRequestFactory {

    ProxyRequest create(GateCriteria criteria);

}
