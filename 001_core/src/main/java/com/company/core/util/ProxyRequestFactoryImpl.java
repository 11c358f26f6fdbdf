/*
 * Default factory that delegates straight to ProxyRequest.create without adding any behavior of
 * its own.
 */
package com.company.core.util;

import com.company.core.data.GateCriteria;

import org.springframework.stereotype.Component;

@Component
public class ProxyRequestFactoryImpl implements ProxyRequestFactory {

    @Override
    public ProxyRequest create(GateCriteria criteria) {
        return ProxyRequest.create(criteria);
    }

}
