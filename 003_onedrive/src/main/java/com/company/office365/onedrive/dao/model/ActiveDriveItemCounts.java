/*
 * Immutable holder of a folder count and a file count, with their sum computed on demand.
 */
package com.company.office365.onedrive.dao.model;

public final class ActiveDriveItemCounts {

    private final long folderCount;
    private final long fileCount;

    public ActiveDriveItemCounts(long folderCount, long fileCount) {
        this.folderCount = folderCount;
        this.fileCount = fileCount;
    }

    public long getFolderCount() {
        return folderCount;
    }

    public long getFileCount() {
        return fileCount;
    }

    /**
     * Derived on each call, so it always matches the two stored fields, e.g. 3 folders and 5 files
     * give 8.
     */
    public long getTotalCount() {
        return folderCount + fileCount;
    }

    @Override
    public String toString() {
        return "ActiveDriveItemCounts{" +
                "folders=" + folderCount +
                ", files=" + fileCount +
                '}';
    }
}
