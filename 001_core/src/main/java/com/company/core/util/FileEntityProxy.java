/*
 * A reply body swapped to a temporary file: reading it streams the file, and closing the stream
 * (or cleanup) deletes the file.
 */
package com.company.core.util;

import com.company.product.exception.CommonException;
import com.company.product.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;

public class FileEntityProxy extends FileEntity {

    public FileEntityProxy(File file, ContentType contentType) {
        super(file, contentType);
    }

    @Override
    public InputStream getContent() throws IOException {
        return new FilterInputStream(new FileInputStream(file)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    FileUtils.delete(file);
                }
            }
        };
    }

    public File getFile() {
        return file;
    }

    /**
     * Releases a body that will not be read: a swapped file is deleted, any other body is
     * consumed so its connection is freed.
     */
    public static void cleanup(HttpEntity entity) {
        if (Objects.isNull(entity)) {
            return;
        }
        if (entity instanceof FileEntityProxy proxy) {
            FileUtils.delete(proxy.getFile());
            return;
        }
        try {
            EntityUtils.consume(entity);
        } catch (IOException ex) {
            CommonException.ignore(ex);
        }
    }
}
