/*
 * Full or incremental backup strategy, each with a one-character id.
 */
package com.company.core.dao.model.data;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum BackupStrategy {
    FULL('F'),
    INCREMENTAL('I');

    private final char id;
}
