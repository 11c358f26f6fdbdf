/*
 * Gate for untyped requests; post sends the criteria's body with POST and returns the response
 * as it came, whatever its status.
 */
package com.company.office365.outlook.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.SystemGate;
import com.company.office365.outlook.gate.model.item.BaseResponse;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public class SystemGateImpl extends AbstractOffice365Gate<BaseResponse> implements SystemGate {

    public SystemGateImpl(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public <E> ResponseEntity<E> post(GateCriteria criteria, Class<E> responseType) {
        criteria.setHttpMethod(HttpMethod.POST).setUpload(true);
        return bodyExec(criteria, ParameterizedTypeReference.forType(responseType));
    }
}
