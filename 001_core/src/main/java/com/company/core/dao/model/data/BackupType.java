/*
 * Backup types with one-character ids; FULL and INCREMENTAL use the same ids as BackupStrategy.
 */
package com.company.core.dao.model.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum BackupType {
    FULL('F'),
    INCREMENTAL('I'),
    SAAS('S');

    private final char id;
}
