/*
 * Gate for requests that are not tied to one Graph model: a typed GET of any body (including a
 * raw InputStream) through the inherited get, and a POST answered with any body type.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.GateCriteria;
import com.company.office365.outlook.gate.model.item.BaseResponse;

import org.springframework.http.ResponseEntity;

public interface SystemGate extends Office365Gate<BaseResponse> {

    <E> ResponseEntity<E> post(GateCriteria criteria, Class<E> responseType);
}
