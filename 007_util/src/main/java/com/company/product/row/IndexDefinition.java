package com.company.product.row;

/**
 * Role of a column shared by many row types; a row's getCommonIndexes() holds one entry per slot.
 */
public enum IndexDefinition {
    INTERNAL_ID,
    EXTERNAL_ID,
    POINT_ID,
    CHECKSUM,
    STATUS,
    FILE_ID,
    REFERENCE_INTERNAL_ID
}
