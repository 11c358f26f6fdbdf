/*
 * How a request body of a GateCriteria is sent; EMPTY means no body.
 */
package com.company.core.data;

public enum BodyFormat {
    EMPTY,
    MULTIPART,
    JSON,
    FILE,
    BYTE_ARRAY,
    FORM,
    OBJECT
}
