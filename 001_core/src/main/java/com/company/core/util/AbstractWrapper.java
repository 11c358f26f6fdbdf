/*
 * A row read from the service together with its serialized blob and the blob's stored size.
 */
package com.company.core.util;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractWrapper<R> {
    private R item;
    private byte[] blob;
    private long size;
}
