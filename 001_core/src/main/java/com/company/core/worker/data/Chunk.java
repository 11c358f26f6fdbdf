/*
 * A byte range walked through a file of totalSize bytes in steps of chunkSize; the last step is
 * shorter, and the chunk size becomes 0 once the end is reached.
 */
package com.company.core.worker.data;

public class Chunk {
    private final long totalSize;
    private long configuredSize;
    private long start;
    private long chunkSize;

    public Chunk(long totalSize, long chunkSize) {
        this.totalSize = totalSize;
        this.configuredSize = chunkSize;
        this.start = 0;
        this.chunkSize = Math.min(chunkSize, totalSize);
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getStart() {
        return start;
    }

    public long getChunkSize() {
        return chunkSize;
    }

    /**
     * Changes the step size from the current position on.
     */
    public void setChunkSize(long chunkSize) {
        this.configuredSize = chunkSize;
        this.chunkSize = Math.min(chunkSize, totalSize - start);
    }

    public void next() {
        start += chunkSize;
        chunkSize = Math.min(configuredSize, totalSize - start);
    }

    /**
     * HTTP Range value, e.g. "bytes=0-1023".
     */
    public String getAsRange() {
        return String.format("bytes=%d-%d", start, start + chunkSize - 1);
    }

    /**
     * HTTP Content-Range value, e.g. "bytes 0-1023/4096".
     */
    public String getAsContentRange() {
        return String.format("bytes %d-%d/%d", start, start + chunkSize - 1, totalSize);
    }
}
