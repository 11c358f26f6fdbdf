/*
 * A request digest of a site and the time it stops being valid.
 */
package com.company.office365.sharepoint.gate.model.item;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SharePointApiXRequestDigest implements Serializable {

    private static final long serialVersionUID = 2204518317640938465L;

    private final String formDigestValue;
    private final long expirationMillis;

    public boolean isExpired() {
        return System.currentTimeMillis() >= expirationMillis;
    }
}
