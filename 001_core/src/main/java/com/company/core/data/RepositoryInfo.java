package com.company.core.data;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Where a repository lives and the space of the disk holding it, in bytes.
 */
@Data
@AllArgsConstructor
public class RepositoryInfo {
    private String path;
    private long totalSpace;
    private long freeSpace;
}
