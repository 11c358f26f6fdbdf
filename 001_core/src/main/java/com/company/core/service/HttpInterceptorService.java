/*
 * Sees every REST request before RestUtil sends it; a request built outside a session thread is
 * bound here to the session of the calling thread.
 */
package com.company.core.service;

import com.company.core.data.GateCriteria;
import com.company.core.util.SessionUtil;

import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class HttpInterceptorService {

    public void accept(GateCriteria criteria) {
        if (Objects.isNull(criteria.getSessionFactory())) {
            criteria.setSessionFactory(SessionUtil.getSession());
        }
    }
}
