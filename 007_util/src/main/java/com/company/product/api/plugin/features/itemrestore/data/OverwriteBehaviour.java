/*
 * Choices for an item that already exists where it is restored.
 */
package com.company.product.api.plugin.features.itemrestore.data;

public enum OverwriteBehaviour {
    OVERWRITE,
    RENAME,
    SKIP
}
