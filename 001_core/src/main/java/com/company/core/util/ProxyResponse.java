/*
 * The reply of a ProxyRequest as Apache's fluent Response, read once either whole
 * (getResponse().returnResponse()) or through a handler.
 */
package com.company.core.util;

import java.io.IOException;

import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Response;

public class ProxyResponse {
    private final Response response;

    public ProxyResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public <T> T handleResponse(ResponseHandler<T> handler) throws IOException {
        return response.handleResponse(handler);
    }

    /**
     * The version used for replies made up locally, e.g. a 503 for a cut-off stream.
     */
    public ProtocolVersion getProtocolVersion() {
        return HttpVersion.HTTP_1_1;
    }
}
