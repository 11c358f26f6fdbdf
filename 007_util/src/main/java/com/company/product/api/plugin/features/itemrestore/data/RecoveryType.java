/*
 * Where recovered items go: the original location, or an export.
 */
package com.company.product.api.plugin.features.itemrestore.data;

public enum RecoveryType {
    ORIGINAL,
    EXPORT
}
