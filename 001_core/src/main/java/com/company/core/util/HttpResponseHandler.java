/*
 * Swaps a reply body to a temporary file while the connection is open, and keeps the status line
 * and headers; the body is then handed on either from the file or, for small partial replies, in
 * memory.
 */
package com.company.core.util;

import com.company.product.exception.CommonException;
import com.company.product.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHttpResponse;

public class HttpResponseHandler implements ResponseHandler<HttpResponse> {
    private File tmpFile;
    private ContentType contentType;
    private byte[] bytes;

    /**
     * Made for the given reply, which is then handled through handleResponse.
     */
    public HttpResponseHandler(ProxyResponse response) {
    }

    /**
     * The file is made in the given folder, or in the default temp folder when it is null.
     */
    public void createTmpFile(String prefix, String directory) {
        tmpFile = Objects.isNull(directory) ? FileUtils.createTempFile(prefix, null) : FileUtils.createTempFile(prefix, null, directory);
    }

    @Override
    public HttpResponse handleResponse(HttpResponse httpResponse) throws IOException {
        BasicHttpResponse copy = new BasicHttpResponse(httpResponse.getStatusLine());
        copy.setHeaders(httpResponse.getAllHeaders());
        HttpEntity entity = httpResponse.getEntity();
        contentType = Objects.isNull(entity) ? null : ContentType.get(entity);
        if (Objects.nonNull(entity)) {
            try (InputStream is = entity.getContent()) {
                if (Objects.nonNull(is)) {
                    Files.copy(is, tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return copy;
    }

    /**
     * Keeps the body in memory for getByteArray, then deletes the file.
     */
    public void deleteTmpFile() {
        try {
            bytes = tmpFile.exists() ? Files.readAllBytes(tmpFile.toPath()) : new byte[0];
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
        FileUtils.delete(tmpFile);
    }

    public HttpEntity getTmpFile() {
        return new FileEntityProxy(tmpFile, contentType);
    }

    /**
     * The body kept in memory by deleteTmpFile.
     */
    public HttpEntity getByteArray() {
        return new ByteArrayEntity(Objects.isNull(bytes) ? new byte[0] : bytes, contentType);
    }
}
