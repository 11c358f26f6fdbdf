/*
 * The body of a reply as a stream; a reply without a body reads as empty. Closing it releases
 * the body (a swapped file is deleted).
 */
package com.company.core.util;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.http.HttpEntity;

public class ProxyStream extends FilterInputStream {
    private final HttpEntity entity;

    public ProxyStream(HttpEntity entity) throws IOException {
        super(open(entity));
        this.entity = entity;
    }

    private static InputStream open(HttpEntity entity) throws IOException {
        InputStream content = Objects.isNull(entity) ? null : entity.getContent();
        return Objects.isNull(content) ? new ByteArrayInputStream(new byte[0]) : content;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            FileEntityProxy.cleanup(entity);
        }
    }
}
